// Stand-in for YouTrack's cron validator: checks a Quartz-style cron expression with Spring's CronExpression.
package jetbrains.charisma.maintenance

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import org.springframework.scheduling.support.CronExpression

object CronValidator {
    fun assertValidCronExpression(expression: String) {
        // Spring's parser needs exactly six fields, so a Quartz expression with the optional year
        // field fails here.
        if (!CronExpression.isValidExpression(expression.trim())) {
            throw ConstraintsValidationException(UserConstraintValidationException("Invalid cron expression: $expression"))
        }
    }
}

val cronValidator = CronValidator
