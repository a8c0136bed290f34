/*
 * Runs the main menu's show and hide sequences by chaining property animations. A fade on one view
 * ends, and its end listener then starts height changes on that view and its neighbours, while
 * bottom-margin animations move nearby views. The private helpers run only as end-of-animation
 * callbacks, so each sees the views as the earlier step left them. Decisions read state from the
 * OrderController, CrewTypeManager and JaldaToController singletons. Some steps also clear the
 * requirements-updated and SMS-sent flags there, which changes what later calls compute. Every
 * method is static and the class holds no fields.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuButtonsView;

import crewtypes.CrewTypeManager;
import app.order.OrderController;
import utils.ScreenUtils;
import app.jaldato.JaldaToController;

/**
 * Коллекция экранных анимаций для главного меню.
 */
abstract class MenuAnimations {

	/**
	 * Скрывает дополнительную группу кнопок меню и сдвигает сообщение и панель адреса.
	 *
	 * @param mainMenuPanel основная панель кнопок меню.
	 * @param message первый элемент, нижний отступ которого пересчитывается.
	 * @param addressView второй элемент, нижний отступ которого пересчитывается.
	 * @param doShowAnimation признак учёта дополнительного отступа.
	 * @param heightAnimTime длительность анимации высоты.
	 * @param animTime длительность анимаций прозрачности и отступов.
	 * @param sd базовый отступ снизу.
	 */
	static void animateBottomViews(final MainMenuButtonsView mainMenuPanel,
			final View message, final View addressView, final boolean doShowAnimation,
			final int heightAnimTime, final int animTime, final int sd) {
		// The menu panel's parent is reset through AnimationHelper before the additional group's
		// sizes are read below.
		AnimationHelper.resetView((View) mainMenuPanel.getParent());
		final View additional = mainMenuPanel.getAdditionalGroup();
		// The measured height is captured now, before the fade and collapse change it. It is
		// passed to the collapse step as the height to shrink from, and it is subtracted from sd
		// in the margin checks.
		final int addHeight = additional.getMeasuredHeight();
		// Fade-and-collapse runs only when the group is VISIBLE and its laid-out height is
		// anything other than 25. Otherwise, when the combined option is enabled, only the two
		// margins are moved back to sd, with no change to the group.
		if (additional.getHeight() != 25 && additional.getVisibility() == View.VISIBLE) {
			// A partly faded group is set fully opaque so that it matches the start value 1 given
			// to the fade below.
			if (additional.getAlpha() != 1) {
				additional.setAlpha(1);
			}
			AnimationEndUtils panelAnimation = AnimationHelper.createAnimation(additional,
					AnimationHelper.AnimationProperty.ALPHA, 1, 0, animTime);
			// The collapse waits for the fade, because hidePanelAnimation runs from this end
			// listener and heights change only after the group is transparent. doShowAnimation is
			// passed on as that method's forceClose flag.
			panelAnimation.setOnAnimationEndListener(() -> hidePanelAnimation(additional, addHeight, heightAnimTime,
					mainMenuPanel, message, sd, doShowAnimation, animTime, addressView));
			panelAnimation.start();
		} else if (OrderController.getInstance().isCombinedEnabled()) {

			if (message != null) {
				final MarginLayoutParams marginMessage = (MarginLayoutParams) message
						.getLayoutParams();
				// The animation is skipped only when the margin already equals sd minus the
				// measured group height. With sd 300 and addHeight 100 that is 200. In every other
				// case the margin animates from its current value to sd.
				if (marginMessage.bottomMargin != sd - addHeight) {
					// translationY is cleared before the margin moves, so an earlier translation
					// does not add to the new position.
					message.setTranslationY(0);
					AnimationHelper.createAnimation(message, AnimationHelper.AnimationProperty.MARGIN_BOTTOM,
							marginMessage.bottomMargin, sd, animTime)
							.start();
				}
			}
			// Uses the same check and animation as message, applied on its own, so either view may
			// be null without affecting the other.
			if (addressView != null) {
				final MarginLayoutParams marginSvDetails = (MarginLayoutParams) addressView
						.getLayoutParams();
				if (marginSvDetails.bottomMargin != sd - addHeight) {
					addressView.setTranslationY(0);
					AnimationHelper.createAnimation(addressView,
							AnimationHelper.AnimationProperty.MARGIN_BOTTOM,
									marginSvDetails.bottomMargin, sd, animTime)
							.start();
				}
			}
		}
	}

	/**
	 * Плавно скрывает панель, после чего сворачивает её и подгоняет высоту и отступы соседних элементов.
	 *
	 * @param showPanel скрываемая панель.
	 * @param showpanelpadding элемент, высота которого меняется до заданной.
	 * @param showBackBox элемент, высота которого (вместе с родителем) меняется до заданной.
	 * @param newAddressContainer элементы, скрываемые вместе с панелью.
	 * @param callSettingsPanel элемент, раскрываемый до высоты контейнера типов экипажей.
	 * @param callPanel элемент, раскрываемый до высоты контейнера типов экипажей.
	 * @param dateButton элемент, нижний отступ которого пересчитывается.
	 * @param filters элемент, нижний отступ которого пересчитывается.
	 * @param menuPanel панель кнопок меню, если она есть.
	 * @param targetHeight итоговая высота элементов.
	 * @param onAnimationEnd колбэк, выполняемый после завершения анимации.
	 * @param heightAnimTime длительность анимации высоты.
	 * @param animTime длительность анимаций прозрачности и отступов.
	 * @param adjustMargins нужно ли пересчитывать нижние отступы.
	 * @param forced учитывать ли видимость дополнительной группы кнопок.
	 * @param sd базовый отступ снизу.
	 */
	static void animateShowPanel(final View showPanel,
			final View showpanelpadding,
			final View showBackBox, final View[] newAddressContainer,
			final View callSettingsPanel,
			final View callPanel, final View dateButton,
			final View filters, final View menuPanel,
			final int targetHeight,
			final AnimationEndUtils.AnimationEndListener onAnimationEnd,
			final int heightAnimTime,
			final int animTime, final boolean adjustMargins, final boolean forced,
			final int sd) {

		// The panel is made opaque and VISIBLE so that the 1-to-0 fade below starts from what is
		// on screen.
		if (showPanel.getAlpha() != 1) {
			showPanel.setAlpha(1);
		}

		if (showPanel.getVisibility() != View.VISIBLE) {
			showPanel.setVisibility(View.VISIBLE);
		}
		// The height is read before any animation starts. collapseShowPanel later shrinks the
		// panel from this value to 0.
		final int itemsHeight = showPanel.getHeight();

		final AnimationEndUtils addressContainerAnimation = new AnimationEndUtils(showPanel,
				AnimationHelper.AnimationProperty.ALPHA, 1, 0, animTime);

		// Everything after the fade waits on this listener. collapseShowPanel hides the extra
		// containers and starts the height and margin animations.
		addressContainerAnimation.setOnAnimationEndListener(() -> collapseShowPanel(showPanel, newAddressContainer,
				itemsHeight, heightAnimTime, showpanelpadding, targetHeight, showBackBox, onAnimationEnd, callPanel,
				callSettingsPanel, animTime, adjustMargins, dateButton, sd, menuPanel, forced, filters));

		addressContainerAnimation.start();
	}

	/**
	 * Переключает видимость дополнительной группы кнопок, пересчитывая нижние отступы.
	 *
	 * @param mainMenuPanel панель кнопок главного меню.
	 * @param tax элемент, нижний отступ которого пересчитывается.
	 * @param option элемент, нижний отступ которого пересчитывается.
	 * @param heightAnimTime длительность анимации высоты.
	 * @param animTime длительность анимаций прозрачности и отступов.
	 * @param sd базовый нижний отступ.
	 */
	static void animateAdditionalGroupToggle(final MainMenuButtonsView mainMenuPanel, final View tax,
			final View option, final int heightAnimTime,
			final int animTime, final int sd) {

		final View additional = mainMenuPanel.getAdditionalGroup();
		boolean notifEnabled = OrderController.getInstance().isNotificationsEnabled();
		final int targetHeight;
		// When getButtonsViewHeight returns 0, the target height comes from
		// AnimationHelper.getViewHeight on the additional group instead.
		if (mainMenuPanel.getButtonsViewHeight() != 0) {
			targetHeight = mainMenuPanel.getButtonsViewHeight();
		} else {
			targetHeight = AnimationHelper.getViewHeight(mainMenuPanel.getAdditionalGroup());
		}

		// The group expands only when it is not visible and notifications are enabled; a visible
		// group that is partly faded is faded back in. Otherwise nothing changes.
		if (additional.getVisibility() != View.VISIBLE && notifEnabled) {
			// The panel and its parent are reset, and the group is made VISIBLE, before its height
			// animates up from 0.
			AnimationHelper.resetView(mainMenuPanel);
			AnimationHelper.resetView((View) mainMenuPanel.getParent());
			additional.setVisibility(View.VISIBLE);
			AnimationHelper.AnimationProperty property = AnimationHelper.AnimationProperty.HEIGHT;
			// The height grows from 0 to targetHeight first. Only when that ends does
			// showViewAnimated fade the group in from alpha 0, so the content appears after its
			// space has been made.
			AnimationEndUtils mainAnimation = AnimationHelper.createAnimation(additional, property, 0, targetHeight, heightAnimTime);
			mainAnimation.setOnAnimationEndListener(() -> showViewAnimated(additional, animTime));
			// Over the same duration, the bottom separator shrinks from the corner-radius
			// dimension to 0. This is the reverse of the separator animation in
			// hidePanelAnimation.
			AnimationEndUtils bottomSeparator = AnimationHelper.createAnimation(mainMenuPanel.getBottomSeparator(),
					property, (int) TaxophoneApplication.instance()
							.getResources().getDimension(R.dimen.screen_default_corner_radius), 0, heightAnimTime);

			mainAnimation.start();
			bottomSeparator.start();

			if (tax != null) {
				final MarginLayoutParams taxsv = (MarginLayoutParams) tax.getLayoutParams();
				// The skip check uses sd plus targetHeight minus normal_margin. For example, 300 +
				// 120 − 16 = 404. The animation is skipped only at exactly that margin; otherwise
				// it runs from the current margin to sd.
				int targetMargin = sd + targetHeight - (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
				if (taxsv.bottomMargin != targetMargin) {
					tax.setTranslationY(0);
					// The requirements-updated flag in OrderController is cleared each time a
					// margin animation is about to start here, so later readers see false.
					if (OrderController.getInstance().isRequirementsUpdated()) {
						OrderController.getInstance().setRequirementsUpdated(false);
					}
					AnimationHelper.createAnimation(tax, AnimationHelper.AnimationProperty.MARGIN_BOTTOM, taxsv.bottomMargin, sd, animTime).start();
				}
			}

			// option gets the same check target, sd + targetHeight − normal_margin, and the same
			// animation toward sd, independently of tax.
			if (option != null) {
				final MarginLayoutParams optionsv = (MarginLayoutParams) option.getLayoutParams();
				int targetMargin = targetHeight + sd - (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
				if (optionsv.bottomMargin != targetMargin) {
					option.setTranslationY(0);
					if (OrderController.getInstance().isRequirementsUpdated()) {
						OrderController.getInstance().setRequirementsUpdated(false);
					}
					AnimationHelper.createAnimation(option, AnimationHelper.AnimationProperty.MARGIN_BOTTOM, optionsv.bottomMargin, sd, animTime).start();
				}
			}

		}
		else if ((additional.getAlpha() != 1) && notifEnabled && additional.getVisibility() == View.VISIBLE) {
			// The group's height is left unchanged; only its alpha returns from 0 to 1.
			AnimationHelper.createAnimation(additional, AnimationHelper.AnimationProperty.ALPHA, 0, 1, animTime).start();

			if (tax != null) {
				MarginLayoutParams taxsv = (MarginLayoutParams) tax.getLayoutParams();
				// This branch checks against sd + targetHeight with no normal_margin term. For
				// example, 300 + 120 gives 420, and the animation is skipped only at that margin.
				if (taxsv.bottomMargin != sd + targetHeight) {
					tax.setTranslationY(0);
					if (OrderController.getInstance().isRequirementsUpdated()) {
						OrderController.getInstance().setRequirementsUpdated(false);
					}
					AnimationHelper.createAnimation(tax, AnimationHelper.AnimationProperty.MARGIN_BOTTOM, taxsv.bottomMargin, sd, animTime).start();
				}
			}

			if (option != null) {
				// Uses the same check and animation as for tax, applied to option's own layout
				// params.
				MarginLayoutParams taxsv = (MarginLayoutParams) option.getLayoutParams();
				if (taxsv.bottomMargin != targetHeight + sd) {
					option.setTranslationY(0);
					if (OrderController.getInstance().isRequirementsUpdated()) {
						OrderController.getInstance().setRequirementsUpdated(false);
					}
					AnimationHelper.createAnimation(option, AnimationHelper.AnimationProperty.MARGIN_BOTTOM, taxsv.bottomMargin, sd, animTime).start();
				}
			}
		}
	}

	/**
	 * Вычисляет дополнительный вертикальный отступ; после отправки смс один раз возвращает 0.
	 */
	private static int getSpacingOffset() {
		// Reading the SMS-sent flag consumes it. The first call after it is set clears it and
		// returns 0, and later calls return the full offset until the flag is set again.
		if (OrderController.getInstance().isSmsSent()) {
			OrderController.getInstance().setSmsSent(false);
			return 0;
		}
		final int spacingDp = 60;
		final float density = TaxophoneApplication.instance().getResources().getDisplayMetrics().density;
		// This is 60 dp scaled by the display density and truncated to an int. A density of 2.75
		// gives 165 px, and 1.5 gives 90.
		return (int)(spacingDp * density);
	}

	/**
	 * Подсчитывает нижний отступ с учётом высоты блока аукциона.
	 */
	private static int computeBottomInset(final boolean combinedEnabled,
			final boolean isTaxoPhone, final boolean isDestinationRequired, final int shownRequirementsHeight) {
		final Resources resources = TaxophoneApplication.instance().getResources();
		// The auction view height and normal_margin are each truncated to an int before they are
		// added. For example, 80 + 16 gives 96.
		final int auctionOffset = (int) resources.getDimension(R.dimen.auction_view_height)
				+ (int)resources.getDimension(R.dimen.normal_margin);
		int bottomSpacing;
		// The requirements height counts only when destinations are not required, the combined
		// option is off and isTaxoPhone is true; for example, 96 + 40 = 136. Every other
		// combination adds the screen corner-radius dimension in its place.
		if (!isDestinationRequired && !combinedEnabled && isTaxoPhone) {
			bottomSpacing = shownRequirementsHeight;
			bottomSpacing = auctionOffset + bottomSpacing;
		} else {
			bottomSpacing = auctionOffset + (int) resources.getDimension(R.dimen.screen_default_corner_radius);
		}
		return bottomSpacing;
	}

	/**
	 * Базовый нижний отступ.
	 */
	private static int getBaseBottomInset() {
		// Returns dpToPx(120) while the order is not locked and dpToPx(60) once it is.
		return !OrderController.getInstance().isOrderLocked()
				? ScreenUtils.dpToPx(120)
				: ScreenUtils.dpToPx(60);
	}

	/**
	 * Сколько пикселей снизу должно остаться свободным под основное меню.
	 */
	static int calculateBottomMargin(final int shownRequirementsHeight, int spacingOffset,
			int currentMargin) {
		final Resources resources = TaxophoneApplication.instance().getResources();
		final boolean isTaxoPhone = OrderController.getInstance().isTaxiPaid();
		final boolean combinedOptionShown = OrderController.getInstance().isCombinedEnabled();
		// spacingOffset is added only when CrewTypeManager reports isShown for the current
		// combined-option state; otherwise this term is 0.
		final int tooltipHeight = CrewTypeManager.getInstance().isShown(combinedOptionShown)
				? spacingOffset
				: 0;
		final boolean isDestinationRequired = JaldaToController.getInstance().isDestinationsEnabled();

		final int bottomSpacing = computeBottomInset(combinedOptionShown, isTaxoPhone, isDestinationRequired, shownRequirementsHeight);
		final int centralButton = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
		// The result is the sum of five parts. For example, a 360 base, 165 tooltip, 136 bottom
		// spacing, 24 corner radius and a currentMargin of 0 give 685.
		return getBaseBottomInset() + tooltipHeight + bottomSpacing + centralButton
				+ currentMargin;
	}


	/**
	 * Раскрывает панель, меняет высоту соседних элементов и пересчитывает нижние отступы.
	 *
	 * @param showPanel раскрываемая панель.
	 * @param view элемент, высота которого меняется до заданной.
	 * @param addressContainer элемент, высота которого (вместе с родителем) меняется до заданной.
	 * @param additionalContent элементы, показываемые после анимации.
	 * @param dateMenu сворачиваемый элемент.
	 * @param showScrollPadding сворачиваемый элемент.
	 * @param itemsHeight итоговая высота панели.
	 * @param containerHeight итоговая высота соседних элементов.
	 * @param bottomView элемент, нижний отступ которого пересчитывается.
	 * @param secondBottomView элемент, нижний отступ которого пересчитывается.
	 * @param onAnimationEnd callback, вызываемый после анимации.
	 * @param heightAnimTime длительность анимации высоты.
	 * @param animTime длительность анимаций прозрачности, сворачивания и отступов.
	 * @param forceClose нужно ли пересчитывать нижние отступы.
	 * @param shownHeight базовый нижний отступ.
	 */
	static void animateHidePanel(final View showPanel, final View view,
			final View addressContainer, final View[] additionalContent,
			final View dateMenu, final View showScrollPadding, final int itemsHeight,
			final int containerHeight, final View bottomView,
			final View secondBottomView,
			final AnimationEndUtils.AnimationEndListener onAnimationEnd, final int heightAnimTime, final int animTime,
			final boolean forceClose, final int shownHeight) {

		// The panel stays INVISIBLE while its height grows from 0 to itemsHeight. showArrivalPanel
		// makes it visible and fades it in once the parent-container animation ends.
		showPanel.setVisibility(View.INVISIBLE);

		final AnimationEndUtils showPanelAnimation = new AnimationEndUtils(showPanel,
				AnimationHelper.AnimationProperty.HEIGHT, 0, itemsHeight, heightAnimTime);


		// view and addressContainer each animate from their own current height to containerHeight
		// over heightAnimTime.
		final AnimationEndUtils addressContainerAnimation = new AnimationEndUtils(view,
		AnimationHelper.AnimationProperty.HEIGHT, view.getHeight(), containerHeight, heightAnimTime);


		final AnimationEndUtils additionalContentAnimation = new AnimationEndUtils(addressContainer,
				AnimationHelper.AnimationProperty.HEIGHT, addressContainer.getHeight(), containerHeight, heightAnimTime);
		final View addressContainerParent = (View) addressContainer.getParent();
		// The parent starts from addressContainer's height rather than its own, so it and
		// addressContainer move through the same values to containerHeight.
		final AnimationEndUtils additionalContainerAnimation = new AnimationEndUtils(
				addressContainerParent,
				AnimationHelper.AnimationProperty.HEIGHT, addressContainer.getHeight(), containerHeight,
				heightAnimTime);

		final AnimationEndUtils smallDialogAnimation;
		final AnimationEndUtils smallDialogAnimation2;

		// Both views shrink to 0 from the larger of their two heights, so they stay equal while
		// shrinking; heights 48 and 30 both start from 48. These use animTime, and if either view
		// is null, neither is animated.
		if (showScrollPadding != null && dateMenu != null) {
			smallDialogAnimation = new AnimationEndUtils(showScrollPadding, AnimationHelper.AnimationProperty.HEIGHT, Math.max(dateMenu.getHeight(), showScrollPadding.getHeight()), 0, animTime);
			smallDialogAnimation2 = new AnimationEndUtils(dateMenu, AnimationHelper.AnimationProperty.HEIGHT, Math.max(dateMenu.getHeight(), showScrollPadding.getHeight()), 0, animTime);
			} else {
			smallDialogAnimation = null;
			smallDialogAnimation2 = null;
		}

		// This listener drives the next stage: the panel fade-in, then additionalContent, then
		// onAnimationEnd. It is attached before the parent animation starts below.
		additionalContainerAnimation
			.setOnAnimationEndListener(() -> showArrivalPanel(addressContainerParent, showPanel,
				animTime,
				additionalContent, onAnimationEnd));

		// Margins are recalculated only when forceClose is true; otherwise only heights change.
		if (forceClose) {

			if (bottomView != null) {
				MarginLayoutParams params = (MarginLayoutParams) bottomView.getLayoutParams();
				// newSpacing serves only as the skip check. With shownHeight 200 and itemsHeight
				// 150, the animation is skipped at 350; otherwise the margin animates from its
				// current value to shownHeight.
				final int newSpacing = shownHeight + itemsHeight;
				// Unlike in animateAdditionalGroupToggle, the flag here is cleared even when no
				// margin animation follows.
				if (OrderController.getInstance().isRequirementsUpdated()) {
					OrderController.getInstance().setRequirementsUpdated(false);
				}
				if (params.bottomMargin != newSpacing) {
					bottomView.setTranslationY(0);
					AnimationHelper.createAnimation(bottomView,
							AnimationHelper.AnimationProperty.MARGIN_BOTTOM,
							params.bottomMargin, shownHeight,
								animTime).start();
				}
			}

			if (secondBottomView != null) {
				MarginLayoutParams params = (MarginLayoutParams) secondBottomView.getLayoutParams();
				final int newSpacing = shownHeight + itemsHeight;
				if (OrderController.getInstance().isRequirementsUpdated()) {
					OrderController.getInstance().setRequirementsUpdated(false);
				}
				if (params.bottomMargin != newSpacing) {
					secondBottomView.setTranslationY(0);
					AnimationHelper.createAnimation(secondBottomView,
							AnimationHelper.AnimationProperty.MARGIN_BOTTOM,
							params.bottomMargin, shownHeight,
								animTime).start();
				}
			}
		}
		// All height animations start together once the listener is attached. The shrink pair runs
		// only when both of its views were given.
		showPanelAnimation.start();
		addressContainerAnimation.start();
		additionalContentAnimation.start();
		additionalContainerAnimation.start();
		if (smallDialogAnimation != null) {
		smallDialogAnimation.start();
		}
		if (smallDialogAnimation2 != null) {
		smallDialogAnimation2.start();
		}
	}

	/**
	 * Скрывает панель и сбрасывает её состояние.
	 */
	private static void hideAndReset(final View panel) {
		// The panel becomes GONE and is then reset through AnimationHelper. This is the final step
		// of the collapse in hidePanelAnimation.
		panel.setVisibility(View.GONE);
		AnimationHelper.resetView(panel);
	}

	/**
	 * Сворачивает дополнительную группу и возвращает нижние отступы элементов.
	 */
	private static void hidePanelAnimation(final View container1, final int container1Height, final int heightAnimTime,
			final MainMenuButtonsView mainMenuPanel, final View tax, final int sd, final boolean forceClose,
			final int animTime, final View option) {

		// The group is made INVISIBLE, still taking layout space, while its height shrinks.
		// hideAndReset turns it GONE when the shrink ends.
		container1.setVisibility(View.INVISIBLE);
		AnimationHelper.AnimationProperty property = AnimationHelper.AnimationProperty.HEIGHT;
		// The height shrinks from the value measured in animateBottomViews before the fade down to
		// 0, over heightAnimTime.
		AnimationEndUtils mainAnimation = AnimationHelper.createAnimation(container1, property, container1Height, 0, heightAnimTime);
		mainAnimation.setOnAnimationEndListener(() -> hideAndReset(container1));
		// The bottom separator grows from 0 to the corner-radius dimension, restoring what
		// animateAdditionalGroupToggle shrank.
		AnimationEndUtils bottomSeparator = AnimationHelper.createAnimation(mainMenuPanel.getBottomSeparator(), property,
					0, (int) TaxophoneApplication.instance()
							.getResources().getDimension(R.dimen.screen_default_corner_radius), heightAnimTime);
			if (tax != null) {
				final MarginLayoutParams taxsv = (MarginLayoutParams) tax.getLayoutParams();
				// The check target is sd minus the group height, lowered further by
				// getSpacingOffset when forceClose is set and a destination is required. For
				// example, 300 − 100 − 165 = 35. The margin itself always animates to sd.
				int targetOffset = sd - container1Height;
				if (forceClose
						&& OrderController.getInstance().isDestinationRequired()) {
								final int spacing = getSpacingOffset();
								targetOffset -= spacing;
							}
						if (taxsv.bottomMargin != targetOffset) {
							tax.setTranslationY(0);
							AnimationHelper.createAnimation(tax,
									AnimationHelper.AnimationProperty.MARGIN_BOTTOM,
									taxsv.bottomMargin,	sd, animTime).start();
						}
					}

				if (option != null) {
					final MarginLayoutParams optionsv = (MarginLayoutParams) option
							.getLayoutParams();

					// The option block repeats the tax calculation. Because the tax block's
					// getSpacingOffset call may already have cleared the SMS-sent flag, this call
					// can return the full offset where that one returned 0.
					int targetOffset = sd - container1Height;

					if (forceClose
						&& OrderController.getInstance().isDestinationRequired()) {
							final int spacing = getSpacingOffset();
							targetOffset -= spacing;
						}

						if (optionsv.bottomMargin != targetOffset) {
							option.setTranslationY(0);
							AnimationHelper.createAnimation(option,
									AnimationHelper.AnimationProperty.MARGIN_BOTTOM,
									optionsv.bottomMargin, sd,
										animTime).start();
						}
					}

			// The margin animations, when needed, start first, followed by the group collapse and
			// the separator.
			mainAnimation.start();
			bottomSeparator.start();

	}

	/**
	 * Сбрасывает состояние элементов и вызывает колбэк.
	 */
	private static void resetAndNotify(final View parent, final View view,
			final AnimationEndUtils.AnimationEndListener onAnimationEnd) {
		// Both views are reset before the callback, so onAnimationEnd sees them in their reset
		// state. A null callback is skipped.
		AnimationHelper.resetView(parent);
		AnimationHelper.resetView(view);
		if (onAnimationEnd != null) {
			onAnimationEnd.onAnimationEnd();
		}
	}

	/**
	 * Сворачивает скрытую панель, меняет высоту соседних элементов и пересчитывает нижние отступы.
	 */
	private static void collapseShowPanel(final View showPanel, final View[] newAddressContainer,
			final int itemsHeight, final int heightAnimTime, final View showpanelpadding, final int targetHeight,
			final View showBackBox, final AnimationEndUtils.AnimationEndListener onAnimationEnd,
			final View callPanel, final View callSettingsPanel, final int animTime, final boolean adjustMargins,
			final View dateButton, final int sd, final View menuPanel, final boolean forced, final View filters) {
		// The panel stays INVISIBLE, keeping its layout slot while its height animates from
		// itemsHeight to 0.
		showPanel.setVisibility(View.INVISIBLE);

		// A null or empty array and any null entries are skipped. Each remaining container is
		// hidden without animation.
		if (newAddressContainer != null && newAddressContainer.length > 0) {
			for (View addressContainer : newAddressContainer) {
				if (addressContainer != null) {
					addressContainer.setVisibility(View.INVISIBLE);
				}
			}
		}

		final AnimationEndUtils showPanelAnimation = new AnimationEndUtils(showPanel,
				AnimationHelper.AnimationProperty.HEIGHT, itemsHeight, 0, heightAnimTime);

		final AnimationEndUtils paddingAnimation = new AnimationEndUtils(showpanelpadding,
				AnimationHelper.AnimationProperty.HEIGHT, showpanelpadding.getHeight(), targetHeight, heightAnimTime);

		// The parent animates from showBackBox's height rather than its own, so both reach
		// targetHeight in step.
		final View backBoxParent = (View) showBackBox.getParent();
		final AnimationEndUtils backBoxParentAnimation = new AnimationEndUtils(backBoxParent,
				AnimationHelper.AnimationProperty.HEIGHT, showBackBox.getHeight(), targetHeight, heightAnimTime);

		final AnimationEndUtils mainMenuAndToolsContainersAnimation = new AnimationEndUtils(showBackBox,
				AnimationHelper.AnimationProperty.HEIGHT, showBackBox.getHeight(), targetHeight, heightAnimTime);
		// Only this animation carries an end listener, so onAnimationEnd runs after showBackBox
		// reaches targetHeight. resetAndNotify then resets showBackBox and its parent.
		mainMenuAndToolsContainersAnimation.setOnAnimationEndListener(
				() -> resetAndNotify(backBoxParent, showBackBox, onAnimationEnd));

		final AnimationEndUtils callAnimation;
		// The call views expand from 0 to the crew-types container height over animTime, and only
		// when both are non-null. If either is missing, both are skipped.
		if (callPanel != null && callSettingsPanel != null) {
			callAnimation = new AnimationEndUtils(callPanel, AnimationHelper.AnimationProperty.HEIGHT, 0,
					(int) TaxophoneApplication.instance().getResources()
							.getDimension(R.dimen.crew_types_container_approximate_height), animTime);
		} else {
			callAnimation = null;
		}

		final AnimationEndUtils callSettingsAnimation;
		if (callPanel != null && callSettingsPanel != null) {
			callSettingsAnimation = new AnimationEndUtils(callSettingsPanel, AnimationHelper.AnimationProperty.HEIGHT, 0,
					(int) TaxophoneApplication.instance().getResources()
							.getDimension(R.dimen.crew_types_container_approximate_height), animTime);
		} else {
			callSettingsAnimation = null;
		}

		if (adjustMargins) {
			if (dateButton != null) {
				final MarginLayoutParams params = (MarginLayoutParams) dateButton.getLayoutParams();
				// The base check target is sd − itemsHeight − normal_margin. For example, 400 −
				// 150 − 16 = 234.
				final int newMargin = sd - itemsHeight
						- (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
				final MainMenuButtonsView mainMenuPanel;
				if (menuPanel instanceof MainMenuButtonsView) {
					mainMenuPanel = (MainMenuButtonsView) menuPanel;
				} else {
					mainMenuPanel = null;
				}
				// The offset is subtracted only when forced is set, notifications are enabled,
				// menuPanel is a MainMenuButtonsView and its additional group is taller than 25;
				// for example, 234 − 165 = 69. Short-circuit evaluation means getSpacingOffset,
				// which clears the SMS-sent flag, is called only in that case.
				final int targetMargin = forced && OrderController.getInstance().isNotificationsEnabled()
						&& mainMenuPanel != null && mainMenuPanel.getAdditionalGroup().getHeight() > 25
						? newMargin - getSpacingOffset()
						: newMargin;
				// Whatever the check target, the animation runs from the current margin to sd.
				if (params.bottomMargin != targetMargin) {
					dateButton.setTranslationY(0);
					AnimationHelper.createAnimation(dateButton, AnimationHelper.AnimationProperty.MARGIN_BOTTOM,
							params.bottomMargin, sd, animTime).start();
				}
			}

			// filters repeats the dateButton calculation. When both run, the second
			// getSpacingOffset call can return a different offset, because the first may have
			// cleared the SMS-sent flag.
			if (filters != null) {
				final MarginLayoutParams params = (MarginLayoutParams) filters.getLayoutParams();
				final int newMargin = sd - itemsHeight
						- (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
				final MainMenuButtonsView mainMenuPanel;
				if (menuPanel instanceof MainMenuButtonsView) {
					mainMenuPanel = (MainMenuButtonsView) menuPanel;
				} else {
					mainMenuPanel = null;
				}
				final int targetMargin = forced && OrderController.getInstance().isNotificationsEnabled()
						&& mainMenuPanel != null && mainMenuPanel.getAdditionalGroup().getHeight() > 25
						? newMargin - getSpacingOffset()
						: newMargin;
				if (params.bottomMargin != targetMargin) {
					filters.setTranslationY(0);
					AnimationHelper.createAnimation(filters, AnimationHelper.AnimationProperty.MARGIN_BOTTOM,
							params.bottomMargin, sd, animTime).start();
				}
			}
		}

		// All height animations start together. The call-view pair starts only when both views
		// were given.
		showPanelAnimation.start();
		paddingAnimation.start();
		backBoxParentAnimation.start();
		mainMenuAndToolsContainersAnimation.start();
		if (callAnimation != null) {
			callAnimation.start();
		}
		if (callSettingsAnimation != null) {
			callSettingsAnimation.start();
		}
	}

	/**
	 * Плавно показывает элемент.
	 */
	private static void showViewAnimated(final View view, final int animTime) {
		// The view is reset and its alpha set to 0 before the fade, so it always fades from fully
		// transparent.
		AnimationHelper.resetView(view);
		view.setAlpha(0);
		AnimationHelper.createAnimation(view, AnimationHelper.AnimationProperty.ALPHA, 0, 1, animTime).start();
	}

	/**
	 * Показывает элементы и вызывает колбэк.
	 */
	private static void showViews(final View[] views, final AnimationEndUtils.AnimationEndListener onAnimationEnd) {
		// A null array or null entries are skipped. onAnimationEnd still runs when the array is
		// empty.
		if (views != null && views.length > 0) {
			for (View view : views) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		if (onAnimationEnd != null) {
			onAnimationEnd.onAnimationEnd();
		}
	}

	/**
	 * Плавно показывает панель, а после анимации — дополнительные элементы.
	 */
	private static void showArrivalPanel(final View parent, final View panel, final int animTime,
			final View[] additionalContent, final AnimationEndUtils.AnimationEndListener onAnimationEnd) {
		// The parent is reset and the panel made VISIBLE at alpha 0, so it fades in from
		// transparent.
		AnimationHelper.resetView(parent);
		panel.setVisibility(View.VISIBLE);
		panel.setAlpha(0);
		// prepareForShow is called only when the panel is an ArrivalAddressViews; other view types
		// are faded in without it.
		if (panel instanceof ArrivalAddressViews) {
			((ArrivalAddressViews) panel).prepareForShow();
		}
		final AnimationEndUtils panelAnimation = new AnimationEndUtils(panel,
				AnimationHelper.AnimationProperty.ALPHA, 0, 1, animTime);
		panelAnimation.start();
		// showViews runs when the fade ends. It reveals additionalContent and then calls
		// onAnimationEnd, which completes the sequence begun in animateHidePanel.
		panelAnimation.setOnAnimationEndListener(() -> showViews(additionalContent, onAnimationEnd));
	}
}
