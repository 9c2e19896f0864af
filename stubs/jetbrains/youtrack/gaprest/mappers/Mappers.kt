// Stand-in for GAP-REST's exception mappers: errors of REST requests as HTTP answers with a JSON body
// `{"error": code, "error_description": message}`.
package jetbrains.youtrack.gaprest.mappers

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

/** Marks the exception mappers that GAP resources answer with. */
interface YouTrackGapExceptionMapper

/** Answers [E] with 400 and the error [code], without logging it. */
open class SilentExceptionMapper<E : Throwable>(private val code: String) : ExceptionMapper<E> {
    override fun toResponse(exception: E): Response = errorResponse(Response.status(Response.Status.BAD_REQUEST), code, exception.message)
}

/** A WebApplicationException keeps its status; a store constraint or a bad argument is a 400; anything else a 500. */
@Provider
@Component
class GapExceptionMapper : ExceptionMapper<Exception>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: Exception): Response = when (exception) {
        is WebApplicationException -> errorResponse(Response.fromResponse(exception.response),
            exception.response.statusInfo.reasonPhrase.lowercase().replace(' ', '_'), exception.message)
        is ConstraintsValidationException, is IllegalArgumentException ->
            errorResponse(Response.status(Response.Status.BAD_REQUEST), "bad_request", exception.message)
        else -> {
            LoggerFactory.getLogger(GapExceptionMapper::class.java).error("REST request failed", exception)
            errorResponse(Response.serverError(), "server_error", exception.message ?: exception.javaClass.name)
        }
    }
}

private fun errorResponse(response: Response.ResponseBuilder, code: String, message: String?): Response =
    response.type(MediaType.APPLICATION_JSON_TYPE)
        .entity(ObjectMapper().writeValueAsString(mapOf("error" to code, "error_description" to message))).build()
