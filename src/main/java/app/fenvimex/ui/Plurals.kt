package app.fenvimex.ui

/**
 * Russian plural forms from a count: one - few - many.
 */
object Plurals {
    /**
     * Returns the Russian plural form for [count].
     *
     * The Russian plural rule uses the last one or two digits of the count.
     */
    fun choose(
        count: Int,
        one: String,
        few: String,
        many: String,
    ): String =
        when {
            // 11 ends in 1 but takes the many form: 1 and 21 give one, 11 gives many.
            count % 10 == 1 && count % 100 != 11 -> one
            // 3 and 23 give few, 13 gives many. A negative count leaves a negative remainder, so
            // it always gets many.
            count % 10 in 2..4 && count % 100 !in 12..14 -> few
            else -> many
        }

    /**
     * Returns a pluralized record-count string, e.g. "1 запись", "3 записи", "5 записей".
     */
    fun records(count: Int): String = "$count ${choose(count, "запись", "записи", "записей")}"
}
