package ie

/**
 * One row of the top-up screen's payment list, named by its id: a saved card's id, or one of the
 * add items ("add_card", "add_sber", "add_sbp") or "google_pay"; "" is no row.
 */
data class PaymentItem(val id: String)
