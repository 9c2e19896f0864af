/*
 * Lists mail objects stored in an S3 bucket under this instance's domain prefix and turns each
 * into a MimeMessage through the mailbox's seen-message cache. The iterator() call does all the
 * work eagerly: it pages through the listing, filters objects by modification time, and collects
 * every message before returning. The S3 client is built lazily once per source, while the domain
 * is re-read in a read-only transaction on each access. Any failure is logged rather than thrown,
 * and the caller gets whatever was collected before it.
 */
package jetbrains.youtrack.mailbox.source

import com.amazonaws.AmazonServiceException
import com.amazonaws.SdkClientException
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amazonaws.services.s3.model.S3ObjectSummary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties
import java.util.concurrent.TimeUnit
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.MimeMessage
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.mailbox.service.SeenMessageCache
import jetbrains.youtrack.mailbox.service.messageCache
import mu.KLogging

class AwsSesEmailSource(val mailbox: XdMailbox) : EmailSource {
    companion object : KLogging()

    /**
     * With the default "0", getBelongsToTheInstance skips nothing, because object modification
     * times are positive.
     */
    private val instanceInitTime =
        ConfigurationParameter.getParameter("youtrack.hosted.instance.created-time", "0").toLong()
    private val s3Bucket =
        ConfigurationParameter.getParameter("jetbrains.youtrack.mailbox.aws.bucket", "youtrack-in-cloud-prod-ses-receiving")
    private val s3Endpoint = ConfigurationParameter.getParameter("jetbrains.youtrack.mailbox.aws.endpoint")
    /**
     * When an endpoint is configured, it is used with path-style access; otherwise the default
     * regional endpoint is used, and the signing region is always EU_WEST_1.
     */
    private val s3Client: AmazonS3 by lazy {
        AmazonS3ClientBuilder.standard()
            .withEndpointConfiguration(AwsClientBuilder.EndpointConfiguration(s3Endpoint ?: "https://s3.eu-west-1.amazonaws.com", Regions.EU_WEST_1.getName()))
            .withPathStyleAccessEnabled(s3Endpoint != null)
            .build()
    }

    /**
     * A null domain in the application metadata falls back to the configuration parameter, whose
     * default is "local".
     */
    private val domain: String
        get() = transactionalReadonly { xdApplicationMetaData.domain } ?: ConfigurationParameter.getParameter(
            "jetbrains.youtrack.aws.mailbox",
            "local"
        )

    override fun iterator(): Iterator<Message> {
        val emails = mutableListOf<Message>()
        try {
            val cache = mailbox.messageCache
            // The window reaches back one day before the last finished fetch. If that fetch ended
            // at time T, only objects modified after T − 86,400,000 ms are kept, so recent objects
            // are listed again and go through the cache under the same key.
            val lastFetchTime = transactional { mailbox.lastFetchFinish } - TimeUnit.DAYS.toMillis(1)
            val request = ListObjectsV2Request()
                .withBucketName(s3Bucket)
                // sub-dir for the domain
                .withPrefix("$domain/")

            // Each page's continuation token is written back onto the same request, and looping
            // stops once a result is no longer truncated.
            do {
                val result = s3Client.listObjectsV2(request)
                val belongsToTheInstance = result.objectSummaries
                    .filter { getBelongsToTheInstance(it) }
                    .filter { it.lastModified.time > lastFetchTime }

                for (s3ObjectSummary in belongsToTheInstance) {
                    val message = s3ObjectSummary.toMimeMessage(cache)
                    message?.let { emails.add(it) }
                }

                request.continuationToken = result.nextContinuationToken
            } while (result.isTruncated)
        } catch (e: AmazonServiceException) {
            logger.error("AWS S3 API failed to process request for emails", e)
        } catch (e: SdkClientException) {
            logger.error("Can't connect to AWS S3 API to fetch emails", e)
        } catch (e: Exception) {
            logger.error("Got error while fetching emails from AWS S3 API", e)
        }
        // After a caught exception this still returns the messages gathered from the pages
        // processed before the failure.
        return emails.iterator()
    }

    /**
     * The cache key strips the domain prefix, an optional "quarantine/" segment and the ".eml"
     * suffix, so "mydomain/quarantine/abc123.eml" becomes "abc123". The full S3 key is still used
     * to download the object.
     */
    private fun S3ObjectSummary.toMimeMessage(cache: SeenMessageCache): Message? {
        // Message id is a key in our caching layer.
        val key = this.key
            .removePrefix("$domain/")
            .removePrefix("quarantine/")
            .removeSuffix(".eml")
        return cache.loadCachedOrFetch(key) {
            val email = s3Client.getObject(s3Bucket, this.key)
            val mimeMessage = MimeMessage(Session.getDefaultInstance(Properties()), email.objectContent)
            // A missing or empty Message-ID is replaced by the derived key in angle brackets, for
            // example "<abc123>".
            if (mimeMessage.getHeader("Message-ID").isNullOrEmpty()) {
                mimeMessage.setHeader("Message-ID", "<$key>")
            }
            // Objects stored under the domain's quarantine folder are flagged with an extra header
            // instead of being dropped.
            if (this.key.contains("$domain/quarantine")) {
                mimeMessage.setHeader("X-YT-Quarantine", "true")
            }
            return@loadCachedOrFetch mimeMessage
        }
    }

    /**
     * The comparison is strict, so an object modified exactly at the instance creation time is
     * kept.
     */
    private fun getBelongsToTheInstance(s3ObjectSummary: S3ObjectSummary): Boolean {
        if (s3ObjectSummary.lastModified.time < instanceInitTime) {
            val lastModifiedDate = SimpleDateFormat().format(s3ObjectSummary.lastModified)
            val instanceInit = SimpleDateFormat().format(Date(instanceInitTime))
            logger.warn("Email ${s3ObjectSummary.key} has been received at $lastModifiedDate for instance inited at $instanceInit, skipping")
            return false
        }
        return true
    }
}
