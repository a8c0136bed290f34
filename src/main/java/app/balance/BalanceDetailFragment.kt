/*
 * Shows one account in an AccountItemView: a title and an icon chosen by the account type, the
 * account name as the subtitle, and the balance formatted with the sum format that
 * PaymentCoordinator supplies. newInstance puts the model both in the field and in the arguments,
 * and onCreate rebuilds the model from those arguments only when the field is empty. onViewCreated
 * finds the item view and then calls updateViews, so the views are filled only once the layout
 * exists.
 */
package app.balance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import com.zenrenix.taxophone.ui.balance_detail.views.AccountItemView
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.fragments.base.BaseFragment
import payment.checkout.PaymentCoordinator

/**
 * Shows one account. The account comes from newInstance, which also writes it to the arguments,
 * so a fragment the system rebuilds gets it back. When it is null, the title falls back to the
 * individual type, the icon is left as it is and the subtitle and value are cleared.
 */
internal class BalanceDetailFragment : BaseFragment() {
    /**
     * Set directly by newInstance; after the system rebuilds the fragment it stays null until
     * onCreate reads it back from the arguments.
     */
    private var account: AccountModel? = null
    private var itemView: AccountItemView? = null

    /**
     * requireContext throws if the fragment is not attached, so this is only safe to call from
     * view callbacks; a null type gives the same text as PERSONAL.
     */
    private fun getTypeTitle(type: AccountModel.Type?): String {
        return if (type != null) {
            when (type) {
                AccountModel.Type.BUSINESS -> requireContext().getString(R.string.activity_balance_item_client_type_entity)
                AccountModel.Type.PERSONAL -> requireContext().getString(R.string.activity_balance_item_client_type_individual)
                AccountModel.Type.BONUS -> requireContext().getString(R.string.balance_detail_bonus_item)
                AccountModel.Type.FAMILY -> requireContext().getString(R.string.nav_item_favorites_family_msg)
            }
        } else requireContext().getString(R.string.activity_balance_item_client_type_individual)
    }

    /**
     * Does nothing until onViewCreated has stored itemView, so calling it earlier leaves the
     * screen blank rather than failing.
     */
    private fun updateViews() {
        val view = itemView
        if (view != null) {
            val titleTextView = view.titleTextView
            titleTextView?.text = getTypeTitle(account?.type)
            val subtitleTextView = view.subtitleTextView
            subtitleTextView?.text = account?.name
            val model = account
            if (model != null) {
                // The type is nullable, so the else branch catches a null type and leaves whatever
                // icon the layout already shows.
                when (model.type) {
                    AccountModel.Type.BUSINESS -> {
                        val imageView = view.iconImageView
                        imageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_acc_business))
                    }
                    AccountModel.Type.PERSONAL -> {
                        val imageView = view.iconImageView
                        imageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_acc_personal))
                    }
                    AccountModel.Type.BONUS -> {
                        val imageView = view.iconImageView
                        imageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_bonus))
                    }
                    AccountModel.Type.FAMILY -> {
                        val imageView = view.iconImageView
                        imageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_acc_family))
                    }
                    else -> {
                    }
                }
            }
            // The text is built even when account is null, but it is only used when
            // isBalanceVisible is true; in every other case the value view is cleared.
            val format: String = PaymentCoordinator.getInstance().getSumFormat()
            val text = String.format(format, account?.balance)

            val textView = view.valueTextView
            textView?.text = if (account?.isBalanceVisible == true) text else null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // A fragment made by newInstance already has its account, so the arguments are read only
        // after the system rebuilds it. A stored type name must match a Type constant or valueOf
        // throws; a missing type stays null, and a missing balance reads as 0.0.
        if (account == null && args != null) {
            account = AccountModel(args.getString(ARG_TYPE)?.let { AccountModel.Type.valueOf(it) },
                    args.getString(ARG_NAME), args.getDouble(ARG_BALANCE), args.getBoolean(ARG_BALANCE_VISIBLE))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_balance_detail_pager_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast fails if R.id.item is missing from the layout or is not an AccountItemView.
        itemView = view.findViewById<View>(R.id.item) as AccountItemView
        updateViews()
    }

    companion object {
        private const val ARG_TYPE = "account_type"
        private const val ARG_NAME = "account_name"
        private const val ARG_BALANCE = "account_balance"
        private const val ARG_BALANCE_VISIBLE = "account_balance_visible"

        /**
         * The type is stored by its enum name, for example BONUS becomes "BONUS", and onCreate
         * turns it back into a Type with valueOf.
         */
        fun newInstance(account: AccountModel): BalanceDetailFragment {
            val fragment = BalanceDetailFragment()
            fragment.account = account
            fragment.arguments = Bundle().apply {
                putString(ARG_TYPE, account.type?.name)
                putString(ARG_NAME, account.name)
                putDouble(ARG_BALANCE, account.balance)
                putBoolean(ARG_BALANCE_VISIBLE, account.isBalanceVisible)
            }
            return fragment
        }
    }
}
