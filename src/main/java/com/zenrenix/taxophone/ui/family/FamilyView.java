/*
 * Screen contract for managing family members, switched between MAIN, INVITE, EDIT and REQUEST
 * display modes through setDisplayMode and getDisplayMode. The presenter shows the member list, a
 * member dialog, the edit form, the avatar, info and remove actions, each wired to click handlers.
 * It also drives the loading, refresh, save and invite button states. The view holds the current
 * member, its phone and name, and the selected items. Unlike most screens here, it does not extend
 * MvpView.
 */
package com.zenrenix.taxophone.ui.family;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.ActionCallback;
import callbacks.ClickHandler;
import members.FamilyMember;
import mvp.AddressPoint;

import java.util.ArrayList;
import java.util.List;

public interface FamilyView {
    public enum FamilyDisplayMode {
        MAIN,
        INVITE,
        EDIT,
        REQUEST
    }

    void showMemberDialog(String text, boolean readOnly, ActionCallback actionCallback);
    void clearSelection();
    void hideKeyboard();
    void hideList();
    void initTopBar(TopBarView topBarView, AddressPoint addressPoint);
    void showList();
    void setBackVisible(boolean visible);
    void setCommonLoadProgress(boolean loading);
    void setEditable(boolean editable);
    void setRefreshing(boolean refreshing);
    void setSaveEnabled(boolean enabled);
    void showEmptyState();
    /**
     * One call carries the whole edit form: bonus-code visibility, title, phone, payment subtitle,
     * the editable and change-allowed flags, the phone read-only flag, guest types, whether the
     * member belongs to the current user, the bonus code and the balance. availableGuestTypes is a
     * raw List, so its element type is not checked.
     */
    void showEditForm(ClickHandler clickHandler, ActionCallback actionCallback, boolean isBonusCodeVisible, String title, String phone,
                      String paymentSubtitle, boolean editable, boolean changeAllowed, boolean isPhoneReadOnly, List availableGuestTypes,
                      boolean isFamilyMemberOfCurrentUser, String bonusCode, String balance);
    void showError(String message);
    void showMemberAvatar(ClickHandler memberClickListener, boolean isClickable);
    void showMembers(List list, ClickHandler memberClickListener, ClickHandler deleteMemberClickListener);
    void showMemberInfo(ClickHandler clickHandler, String text);
    void showRemoveMember(ClickHandler removeMemberClickListener, boolean isPhoneReadOnly);

    FamilyDisplayMode getDisplayMode();
    FamilyMember getFamilyMember();
    String getFamilyMemberPhone();
    String getFamilyMemberName();
    ArrayList getSelectedItems();
    boolean hasFamilyMembers();
    boolean isEditMode();
    void reload();
    void setDisplayMode(FamilyDisplayMode mode);
    void setFamilyMember(FamilyMember familyMember);
    void setInviteMemberButtonState(boolean enabled);
    void setInviteMemberSendHandler(ActionCallback actionCallback);
    void setInviteMemberSendState(boolean enabled);
    void setPaymentSubtitle(String subtitle);
    void setSelectedItems(List list);
    void setSendInviteButtonText(String text);
    void setTopBarTitle(String title);

}
