/*
 * Turns the end-of-order form into one comment string, and compares locally selected photos with
 * the ones already sent. buildFinishComment reads the user's free text plus the finish answers
 * held by the OrderController singleton. The photo methods read the selected images from the
 * PhotoFileStorage singleton. Both rely on that shared state being filled before they are called.
 */
package app.orders.history

import android.content.Context
import android.text.TextUtils
import app.order.OrderController
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer
import tb.PhotoFileStorage

class FinishOrderHelper {
    fun buildFinishComment(comment: String?, context: Context): String {
        // When the system separator is null, the comment gets no blank line after it and the
        // answers are joined with "\n" instead.
        val lineSeparator: String? = System.getProperty("line.separator")

        var builder: StringBuilder? = null
        val userComment = comment

        if(userComment != null && userComment.length > 0) {
            if(builder == null) {
                builder = StringBuilder()
            }

            builder.append(userComment)

            // Two separators leave a blank line between the free text and the answer list; if no
            // answers are selected, the result still ends with them.
            if(lineSeparator != null && lineSeparator.length > 0) {
                builder.append(lineSeparator)
                builder.append(lineSeparator)
            }
        }

        val providerOfTroubles = OrderController.getInstance()
        val allAnswers: List<FinishOrderAnswer>? = providerOfTroubles.getFinishOrderAnswers(true)
        val allSelectedItems: ArrayList<String> = ArrayList()
        if(allAnswers != null && !allAnswers.isEmpty()) {
            var trouble: FinishOrderAnswer?

            var index = 0
            while (index < allAnswers.size) {
                trouble = allAnswers[index]
                if(trouble != null) {
                    if(trouble.isSelected) {
                        // Newlines inside a title become spaces so each answer takes one line,
                        // e.g. "Dirty\ncar" becomes "Dirty car".
                        allSelectedItems.add(Regex("\\n").replace(context.getString(trouble.getTitle()), " "))
                    }
                }

                index++
            }
        }

        if(!allSelectedItems.isEmpty()) {
            if(builder == null) {
                builder = StringBuilder()
            }

            val itemSeparator: String = if(lineSeparator != null) {
                lineSeparator
            } else {
                "\n"
            }

            // Example: comment "Late" with selected titles "Dirty car" and "Rude" on a "\n" system
            // gives "Late\n\nDirty car\nRude".
            builder.append(TextUtils.join(itemSeparator, allSelectedItems))
        }

        val commentString = builder?.toString()

        return if(commentString?.isEmpty()?:true) "" else commentString!!
    }

    fun getUnsentPhotos(sentPhotos: ArrayList<String>): List<String> {
        val allPhotos: ArrayList<String>? = PhotoFileStorage.getInstance().getSelectedImages()
        val newPhotos: ArrayList<String> = ArrayList()

        if(allPhotos != null && !allPhotos.isEmpty()) {
            for (photo in allPhotos) {
                if (photo.length > 0 && !sentPhotos.contains(photo)) {
                    newPhotos.add(photo)
                }
            }
        }

        return newPhotos
    }

    /**
     * Stops at the first non-empty stored path not found in sentPhotos.
     */
    fun hasUnsentPhotos(sentPhotos: ArrayList<String>): Boolean {
        val allPhotos: ArrayList<String>? = PhotoFileStorage.getInstance().getSelectedImages()
        // Uses the same filter as getUnsentPhotos, so it is true exactly when that list would be
        // non-empty.
        var hasUnsent = false

        if(allPhotos != null && !allPhotos.isEmpty()) {
            for (photo in allPhotos) {
                if (photo.length > 0 && !sentPhotos.contains(photo)) {
                    hasUnsent = true
                    break
                }
            }
        }

        return hasUnsent
    }

}
