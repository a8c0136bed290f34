/*
 * Copies a past order from the order history into the singleton managers that hold the order being
 * composed, so it can be repeated as it was or reversed as a return trip. Callers pass one
 * OrdersHistoryItem to the apply methods. Crew type and client go to their managers, and
 * fillAddresses rebuilds the addresses of the order held by OrderController.
 * applyDepartureAddressDetails refines whatever departure address is already on that order, such
 * as the one fillAddresses sets. Payment methods adjust the shared PaymentOptions of
 * PaymentCoordinator, and applyRequirements merges saved requirement states into the requirements
 * stored for the resolved crew type; the class itself keeps no state.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import features.FeatureFlags;
import df.MathUtils;
import payment.checkout.PaymentCoordinator;
import client.ClientInfoManager;
import crewtypes.CrewTypeManager;
import requirements.RequirementsManager;
import app.markers.AddressType;
import app.order.OrderController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OrdersHistoryItemApplier
{
	/**
	 * Returns a new FakeCrewType when the item has no crew group or the current crew type list is
	 * null or empty. Otherwise it searches that list for the item's id, and if nothing is accepted
	 * it falls back to the first crew type in the list.
	 */
	private CrewType findCrewType(OrdersHistoryItem aOrdersHistoryItem)
	{
		CrewType fakeCrewType = new FakeCrewType();
		CrewType crewType = aOrdersHistoryItem.getCrewGroup();
		if (null == crewType)
		{
			return fakeCrewType;
		}

		Integer crewTypeID = crewType.getCrewTypeId();
		boolean isCrewTypeRequired = 0 != crewTypeID;

		ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
		// The group filter counts only when client info exists and has filtering switched on;
		// without client info the filter list is empty.
		boolean isFilterEnabledForHistoryItem = (null != clientInfo && clientInfo.isUseCrewGroupsFilter());
		List<Integer> crewTypesFilterForHistoryItem = (null != clientInfo)
		                                              ? clientInfo.getCrewGroupsFilter()
		                                              : new ArrayList<Integer>();

		ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getCrewTypes();
		if (null == listCrewTypes)
		{
			return fakeCrewType;
		}

		List<CrewType> allCrewTypes = Collections.unmodifiableList(
				listCrewTypes.getCrewTypes());

		if (allCrewTypes.isEmpty())
		{
			return fakeCrewType;
		}

		for (CrewType ct : allCrewTypes)
		{
			// With the filter off, the first id match wins and the loop stops. With it on, a match
			// is taken only if the filter contains the id, and the loop keeps going, so the last
			// accepted duplicate wins.
			if (!ct.getCrewTypeId().equals(crewTypeID))
			{
				continue;
			}

			if (!isFilterEnabledForHistoryItem)
			{
				fakeCrewType = ct;
				break;
			}

			if (null != crewTypesFilterForHistoryItem && crewTypesFilterForHistoryItem.contains(crewTypeID))
			{
				fakeCrewType = ct;
			}
		}

		// Example: item id 5 with filter [3, 5] selects type 5; with filter [3] no match is
		// accepted and the first listed type is used instead.
		if (fakeCrewType instanceof FakeCrewType && !allCrewTypes.isEmpty())
		{
			fakeCrewType = allCrewTypes.get(0);
		}

		return fakeCrewType;
	}

	public boolean isCrewTypeSelectionDisabled()
	{
		return CrewTypeManager.getInstance().isCrewTypeLocked();
	}

	public boolean isCrewTypeNotSelected()
	{
		CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		// A null selection and a FakeCrewType both count as nothing chosen.
		return crewType == null || crewType instanceof FakeCrewType;
	}

	public boolean hasCoordinatesForStops()
	{
		// Picks the flag that allows addresses without coordinates when the crew type manager
		// requires addresses, otherwise the flag that allows destinations without coordinates;
		// callers treat a true result as accepting a stop whether or not it has coordinates.
		return CrewTypeManager.getInstance().isAddressesRequired() ? FeatureFlags.isAddressWithoutCoordinatesAllowed() : FeatureFlags.isDestinationWithoutCoordinatesAllowed();
	}

	public boolean isCoordinatesRequired()
	{
		return FeatureFlags.isAddressWithoutCoordinatesAllowed();
	}

	/**
	 * Returns the input unchanged when either list is null or empty. Otherwise it builds a new
	 * list, leaving the inputs unmodified.
	 */
	public List mergeRequirements(List aRequirements, List aRequirementStates)
	{
		if (null == aRequirements || aRequirements.isEmpty() || null == aRequirementStates || aRequirementStates.isEmpty())
		{
			return aRequirements;
		}
		List<Requirement> requirementsAfterMerging = new ArrayList<>(aRequirements.size());
		for (Object item : aRequirements)
		{
			for (Object state : aRequirementStates)
			{
				Requirement requirement = (Requirement) item;
				RequirementState requirementState = (RequirementState) state;
				if (null != requirement && null != requirementState)
				{
					// Acceleration requirements and pairs with different ids are skipped. Each
					// matching pair yields its own edited copy made by the copy constructor.
					boolean isSystemRequirement = requirement.isAcceleration();
					if (isSystemRequirement || requirement.getRequirementId() != requirementState.getId())
					{
						continue;
					}
					Requirement mergedRequirement = new Requirement(requirement);
					Requirement.Value mergedRequirementValue = mergedRequirement.getValue();
					// A copy without a value is dropped here; the original can still be added by
					// the final loop.
					if (null == mergedRequirementValue)
					{
						continue;
					}
					switch (mergedRequirementValue.getValueType())
					{
						case BOOL:
							if (null == requirementState.getBooleanValue())
							{
								break;
							}
							// A null boolean in the state leaves the copy's current value as it
							// was.
							mergedRequirementValue.setCurrentValue(requirementState.getBooleanValue());
							break;
						case STR:
							if (null == requirementState.getStringValue())
							{
								break;
							}
							String stateStringValue = requirementState.getStringValue();
							// The string is written only when it differs from the value already
							// held.
							if (stateStringValue.equals(mergedRequirementValue.getStringValue()))
							{
								break;
							}
							mergedRequirementValue.setCurrentValue(stateStringValue);
							break;
						case NUM:
							if (null == requirementState.getNumberValue())
							{
								break;
							}
							double minimal = mergedRequirementValue.getTypeNumMinValue();
							double maximum = mergedRequirementValue.getTypeNumMaxValue();
							// Decimal: the state number is rounded to the requirement's fraction
							// length when it has more digits, then set only if it differs from the
							// current value and lies within [min, max]. Example: 2.345 with
							// fraction length 2 is rounded by MathUtils.round to two places before
							// the range check.
							if (mergedRequirementValue.isDecimalValue())
							{
								int partsAfterPoint = MathUtils.getPrecision(requirementState.getNumberValue().floatValue());
								// Если с сервера пришло значение с количеством цифр после запятой, типом которых мы не можем представить такие большие числа.
								int allowedfractionalLength = mergedRequirementValue.getTypeNumFracLen();
								double doubleVal = requirementState.getNumberValue();
								if (partsAfterPoint > allowedfractionalLength)
								{
									doubleVal = MathUtils.round(doubleVal, allowedfractionalLength);
								}
								double fixedNumberOfDigitsDecimalVal = doubleVal;
								boolean lessThanEqualsMaximum = fixedNumberOfDigitsDecimalVal <= maximum;
								boolean isGreaterThanOrEqualsMinimum = fixedNumberOfDigitsDecimalVal >= minimal;
								boolean isFirstLoop = mergedRequirementValue.getDecimalValue() != fixedNumberOfDigitsDecimalVal;
								if (isFirstLoop && lessThanEqualsMaximum && isGreaterThanOrEqualsMinimum)
								{
									mergedRequirementValue.setCurrentValue(fixedNumberOfDigitsDecimalVal);
								}
							}
							else
							{
								// Integer: longValue drops the fraction, so 3.7 becomes 3. It is
								// set only when it differs from the current number and lies within
								// [min, max].
								long longVal = requirementState.getNumberValue().longValue();

								boolean lessThanMaximum = mergedRequirementValue.getNumberValue() != longVal;
								boolean lessThanEqualsMaximum = longVal <= maximum;
								boolean isGreaterThanOrEqualsMinimum = longVal >= minimal;

								if (lessThanMaximum && lessThanEqualsMaximum && isGreaterThanOrEqualsMinimum)
								{
									mergedRequirementValue.setCurrentValue(longVal);
								}
							}
							break;
						case NUM_LIST:
							if (null == requirementState.getNumberValue())
							{
								break;
							}

							double value = (null != requirementState.getNumberValue()) ? requirementState.getNumberValue() : 0D;
							List<Double> values = mergedRequirementValue.getTypeNumListValues();
							if (values == null || values.isEmpty())
							{
								break;
							}

							// The state number is set only if it equals one of the allowed list
							// values exactly.
							for (Double typeNumValue : values)
							{
								if (null == typeNumValue)
								{
									continue;
								}
								if (typeNumValue == value)
								{
									mergedRequirementValue.setCurrentValue(value);
								}
							}

							break;
						case ENUM:
							if (null == requirementState.getNumberValue())
							{
								break;
							}
							// For ENUM the state number is an index into the string list. Example:
							// 2 with ["a", "b", "c"] selects "c", while 3 is out of range and
							// leaves the value unchanged.
							int index = (null != requirementState.getNumberValue()) ? requirementState.getNumberValue().intValue() : 0;
							List<String> valuesList = mergedRequirementValue.getTypeStrListValues();
							if (valuesList == null || valuesList.size() <= index)
							{
								break;
							}
							String currentValue = valuesList.get(index);
							mergedRequirementValue.setCurrentValue(currentValue);
							break;
					}
					// The copy is added even when no case changed its value.
					requirementsAfterMerging.add(mergedRequirement);
				}
			}
		}
		// Appends each original that equals no merged copy under Requirement.equals. The result
		// therefore lists merged copies first, in input order, followed by the rest.
		for (Object item : aRequirements)
		{
			Requirement currentReq = (Requirement) item;
			if (!requirementsAfterMerging.contains(currentReq))
			{
				requirementsAfterMerging.add(currentReq);
			}
		}
		return requirementsAfterMerging;
	}

	/**
	 * A client id of 0 means the order had no separate client, giving null; a null item also gives
	 * null.
	 */
	public ClientInfo getClientInfo(OrdersHistoryItem aOrdersHistoryItem)
	{
		if (null != aOrdersHistoryItem)
		{
			int clientID = aOrdersHistoryItem.getHistoryItemDetails().getClientId();
			return 0 != clientID ? ClientInfoManager.getInstance().getClient(clientID) : null;
		}
		return null;
	}

	/**
	 * Builds the editable address from a stored one, then moves entrance, apartment and comment
	 * parsed from the raw entrance text onto it. Returns null for null input.
	 */
	public AddressBeforeCreating toAddressBeforeCreating(AddressAfterCreating aAddressAfterCreating)
	{
		AddressBeforeCreating addressBeforeCreating = null;

		if (null != aAddressAfterCreating)
		{
			OrderController orderController = OrderController.getInstance();
			addressBeforeCreating = new AddressBeforeCreating(aAddressAfterCreating);

			String unparsed = addressBeforeCreating.unParsedEntrance(aAddressAfterCreating.getTmAddress());
			String entranceNumber = AddressBeforeCreating.parseEntrance(unparsed);
			String apartmentNumber = AddressBeforeCreating.parseApartment(unparsed);
			String commentNumber = AddressBeforeCreating.parseComment(unparsed);
			boolean isNeedSetComment = unparsed != null && !unparsed.isEmpty();
			boolean isEntranceNumberOrApartmentOrCommentNumberNullOrEmpty = (entranceNumber == null || entranceNumber.isEmpty()) && (apartmentNumber == null || apartmentNumber.isEmpty()) && (commentNumber == null || commentNumber.isEmpty());

			// When none of the three parts parses but raw text exists, the whole raw text becomes
			// the comment, but only if entrance or apartment input is enabled.
			if (isEntranceNumberOrApartmentOrCommentNumberNullOrEmpty && isNeedSetComment)
			{
				if (orderController.isEntranceEnabled() || orderController.isApartmentEnabled())
				{
					addressBeforeCreating.setComment(unparsed);
				}
			}
			else if (!(entranceNumber == null || entranceNumber.isEmpty()) || !(apartmentNumber == null || apartmentNumber.isEmpty()) || !(commentNumber == null || commentNumber.isEmpty()))
			{
				// Entrance and apartment are kept only when MathUtils.parseInt does not return -1
				// and their input is enabled. A parsed comment is set without any such check.
				if (MathUtils.parseInt(entranceNumber) != -1 && orderController.isEntranceEnabled())
				{
					addressBeforeCreating.setEntranceNumber(entranceNumber);
				}

				if (MathUtils.parseInt(apartmentNumber) != -1 && orderController.isApartmentEnabled())
				{
					addressBeforeCreating.setApartmentNumber(apartmentNumber);
				}

				if (commentNumber != null && !commentNumber.isEmpty())
				{
					addressBeforeCreating.setComment(commentNumber);
				}
			}
		}
		return addressBeforeCreating;
	}

	public String getListItem(int aIndex)
	{
		return CrewTypeManager.getInstance().getCrewTypes().getCrewTypes().get(aIndex).getName();
	}

	/**
	 * Removes every square bracket and splits on commas with limit -1, so trailing empty fields
	 * are kept. Example: "[3],[12],[]" becomes "3,12," and then {"3", "12", ""}. Null or empty
	 * input returns null.
	 */
	public String[] splitBracketedValues(String aBracketedValues)
	{
		String[] result = null;

		if (null == aBracketedValues || aBracketedValues.isEmpty())
		{
			return null;
		}

		String leftBracketRegex = "\\[";
		String rightBracketRegex = "\\]";
		aBracketedValues = aBracketedValues.replaceAll(leftBracketRegex, "");
		aBracketedValues = aBracketedValues.replaceAll(rightBracketRegex, "");
		int expectedNumberItems = -1;

		result = aBracketedValues.split(",", expectedNumberItems);

		return result;
	}

	/**
	 * Rebuilds the current order's addresses from a history item. A direct order keeps departure,
	 * stops and arrival in their original order. Otherwise the trip is reversed: the old arrival
	 * becomes the departure, stops run backwards, and the old departure becomes the final point.
	 * Preliminary info and pre-order templates are reset either way.
	 */
	public void fillAddresses(OrdersHistoryItem aOrdersHistoryItem, boolean isDirectlyOrder)
	{
		if (null == aOrdersHistoryItem)
		{
			return;
		}

		OrderController orderController = OrderController.getInstance();
		UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
		List<AddressBeforeCreating> addressBeforeCreatingList = uncreatedOrder.getAddresses();

		if (null == addressBeforeCreatingList)
		{
			addressBeforeCreatingList = new ArrayList<>();
		}
		else
		{
			// The list from the order is emptied before reuse, so previous stops do not mix with
			// the ones copied here.
			addressBeforeCreatingList.clear();
		}

		if (isDirectlyOrder)
		{
			orderController.setPreliminaryInfo(null);

			AddressAfterCreating departureAddress = aOrdersHistoryItem.getDepartureAddress();
			if (departureAddress != null && !TextUtils.isEmpty(departureAddress.getTitle()))
			{
				boolean coordinatesRequired = isCoordinatesRequired();
				boolean withCoordinates = departureAddress.withCoordinates();

				// The condition reduces to: the flag allows addresses without coordinates, or this
				// address has them.
				if (coordinatesRequired || !coordinatesRequired && withCoordinates)
				{

					orderController.setDepartureAddress(toAddressBeforeCreating(departureAddress));
					SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.DEPARTURE);
				}
			}

			List<AddressAfterCreating> addressAfterCreatingListStops = aOrdersHistoryItem.getStopsAddress();

			boolean isCombinedAllowed = OrderController.getInstance().canAddStops();
			// Stops are copied only when the controller allows stops. Empty titles and null
			// entries are skipped.
			if (isCombinedAllowed && !addressAfterCreatingListStops.isEmpty())
			{

				for (AddressAfterCreating addressAfterCreating : addressAfterCreatingListStops)
				{
					if (null != addressAfterCreating && !TextUtils.isEmpty(addressAfterCreating.getTitle()))
					{
						boolean coordinatesRequired = hasCoordinatesForStops();
						boolean withCoordinates = addressAfterCreating.withCoordinates();

						if (coordinatesRequired || !coordinatesRequired && withCoordinates)
						{
							AddressBeforeCreating addressBeforeCreatingStops = new AddressBeforeCreating(addressAfterCreating);
							addressBeforeCreatingList.add(addressBeforeCreatingStops);
						}
					}
				}
			}

			AddressAfterCreating arrivalAddress = aOrdersHistoryItem.getArrivalAddress();

			boolean coordinatesRequired = hasCoordinatesForStops();
			boolean withCoordinates = null != arrivalAddress && arrivalAddress.withCoordinates();

			// The arrival is used only when the controller needs a destination. Auto-detected
			// arrival data is cleared before the copy is made.
			if (OrderController.getInstance().isDestinationRequired() && arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle()) && (coordinatesRequired || !coordinatesRequired && withCoordinates))
			{

				arrivalAddress.removeAutoDetectArrivalAddress();
				AddressBeforeCreating destinationAddress = new AddressBeforeCreating(arrivalAddress);
				// Whether the final point joins the stop list or becomes the destination depends
				// on whether the history item had stops, not on whether any stop was added above.
				if (!addressAfterCreatingListStops.isEmpty())
				{
					addressBeforeCreatingList.add(destinationAddress);
				}
				else
				{
					uncreatedOrder.setDestinationAddress(destinationAddress);
				}
			}

			uncreatedOrder.setAddresses(addressBeforeCreatingList);
		}
		else
		{
			OrderController.getInstance().setPreliminaryInfo(null);

			AddressAfterCreating arrivalAddress = aOrdersHistoryItem.getArrivalAddress();

			if (arrivalAddress != null && !TextUtils.isEmpty(arrivalAddress.getTitle()))
			{
				boolean coordinatesRequired = isCoordinatesRequired();
				boolean withCoordinates = arrivalAddress.withCoordinates();

				if (coordinatesRequired || !coordinatesRequired && withCoordinates)
				{
					arrivalAddress.removeAutoDetectArrivalAddress();
					AddressBeforeCreating departureAddress = toAddressBeforeCreating(arrivalAddress);
					orderController.setDepartureAddress(departureAddress);
					SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.DEPARTURE);
				}
			}

			// Copied so that reversing does not reorder the history item's own list.
			List<AddressAfterCreating> addressAfterCreatingListStops = new ArrayList<>(aOrdersHistoryItem.getStopsAddress());

			boolean isCombinedAllowed = OrderController.getInstance().canAddStops();
			if (isCombinedAllowed && !addressAfterCreatingListStops.isEmpty())
			{
				Collections.reverse(addressAfterCreatingListStops);

				for (AddressAfterCreating addressAfterCreating : addressAfterCreatingListStops)
				{
					if (null != addressAfterCreating && !TextUtils.isEmpty(addressAfterCreating.getTitle()))
					{
						boolean coordinatesRequired = hasCoordinatesForStops();
						boolean withCoordinates = addressAfterCreating.withCoordinates();
						if (coordinatesRequired || !coordinatesRequired && withCoordinates)
						{
							AddressBeforeCreating addressBeforeCreatingStops = new AddressBeforeCreating(addressAfterCreating);
							addressBeforeCreatingList.add(addressBeforeCreatingStops);
						}
					}
				}
			}

			AddressAfterCreating directionAddress = aOrdersHistoryItem.getDepartureAddress();
			boolean coordinatesRequired = hasCoordinatesForStops();
			boolean hasCoordinates = null != directionAddress && directionAddress.withCoordinates();
			boolean withCoordinates = null != directionAddress && directionAddress.withCoordinates();

			// Unlike the direct branch, the old departure must have coordinates here whatever the
			// flag says.
			if (OrderController.getInstance().isDestinationRequired() && (directionAddress != null && !TextUtils.isEmpty(directionAddress.getTitle())) && hasCoordinates && (coordinatesRequired || !coordinatesRequired && withCoordinates))
			{

				AddressBeforeCreating departureAddress = new AddressBeforeCreating(directionAddress);
				// Entrance is cleared because it described the pickup point, not the final point
				// of the return trip.
				departureAddress.setEntranceNumber(null);

				if (!addressAfterCreatingListStops.isEmpty())
				{
					addressBeforeCreatingList.add(departureAddress);
				}
				else
				{
					uncreatedOrder.setDestinationAddress(departureAddress);
				}
			}

			uncreatedOrder.setAddresses(addressBeforeCreatingList);
		}
		OrderController.getInstance().resetPreOrderTemplates();
	}

	/**
	 * Enables bonus use with a zero sum when the past order spent bonuses and the coordinator
	 * allows bonus use; otherwise it disables bonuses. Nothing changes when the item has no
	 * payment options.
	 */
	public void applyBonusOption(OrdersHistoryItem aOrdersHistoryItem)
	{
		PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
		PaymentOptions paymentOptions = paymentCoordinator.getPaymentOptions();
		if (null != aOrdersHistoryItem.getPaymentOptions())
		{
			boolean useOrderBonuses = aOrdersHistoryItem.getPaymentOptions().getBonusSum() > 0;

			boolean paymentSupported = paymentCoordinator.canUseBonus();
			if (useOrderBonuses && paymentSupported)
			{
				paymentOptions.setUseBonus(true);
				paymentOptions.setBonusSum(0);
			}
			else
			{
				paymentOptions.setUseBonus(false);
				paymentOptions.setBonusSum(0);
			}
		}
	}

	/**
	 * The active client is switched only when getClientInfo resolves one; otherwise the current
	 * client stays.
	 */
	public void applyClientInfo(OrdersHistoryItem aOrdersHistoryItem)
	{
		ClientInfo clientInfo = getClientInfo(aOrdersHistoryItem);

		if (null != clientInfo)
		{
			ClientInfoManager.getInstance().setActiveClient(clientInfo);
		}
	}

	/**
	 * Always selects something, which may be a FakeCrewType when no crew types are loaded.
	 */
	public void applyCrewType(OrdersHistoryItem aOrdersHistoryItem)
	{
		CrewType crewType = findCrewType(aOrdersHistoryItem);
		CrewTypeManager.getInstance().setSelectedCrewType(crewType);
	}

	/**
	 * Reads entrance, apartment and comment written after the first asterisk in the departure
	 * title and applies them to the departure address already on the current order. Empty
	 * addresses are ignored.
	 */
	public void applyDepartureAddressDetails(OrdersHistoryItem aOrdersHistoryItem)
	{
		if (null == aOrdersHistoryItem)
		{
			return;
		}

		OrderController orderController = OrderController.getInstance();
		UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
		AddressAfterCreating departureAddressAfterCreating = aOrdersHistoryItem.getDepartureAddress();

		if (null != departureAddressAfterCreating)
		{
			if (departureAddressAfterCreating.isEmptyAddress())
			{
				return;
			}

			String modifiersWithAddress = departureAddressAfterCreating.getTitle();

			if (null != modifiersWithAddress && !modifiersWithAddress.isEmpty())
			{
				String search = "*";
				boolean containsSearchStr = modifiersWithAddress.contains(search);

				if (containsSearchStr)
				{
					// Everything after the first asterisk is handed to splitBracketedValues.
					int indexSub = modifiersWithAddress.indexOf(search) + 1;
					String substring = modifiersWithAddress.substring(indexSub);

					String[] strings = splitBracketedValues(substring);
					// Exactly three parts are needed. Example: "Main St 5*[2],[14],[ring]" gives
					// {"2", "14", "ring"}, while a comment containing a comma yields more parts
					// and nothing is applied.
					if (null != strings && strings.length == 3)
					{
						String entranceNumber = strings[0];
						String apartmentNumber = strings[1];
						String commentNumber = strings[2];

						AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
						if (null != departureAddress)
						{
							if (MathUtils.isNumber(entranceNumber) && orderController.isEntranceEnabled())
							{
								departureAddress.setEntranceNumber(entranceNumber);
							}

							if (MathUtils.isNumber(apartmentNumber) && orderController.isApartmentEnabled())
							{
								departureAddress.setApartmentNumber(apartmentNumber);
							}

							if (null != commentNumber && !commentNumber.isEmpty() && (orderController.isEntranceEnabled()
							    || orderController.isApartmentEnabled()))
							{
								departureAddress.setComment(commentNumber);
							}
						}

						// Writes the departure address back through the controller, whether or not
						// any field was changed above.
						orderController.setDepartureAddress(departureAddress);
					}
				}
			}
		}
	}

	/**
	 * Turns the past payment type into the current payment choice, adjusting it for the current
	 * user and, on family orders, for what the family account allows. Unknown types, and types
	 * blanked below, leave PaymentOptions unchanged.
	 */
	public void applyPaymentOptions(OrdersHistoryItem aOrdersHistoryItem)
	{
		if (null == aOrdersHistoryItem)
		{
			return;
		}

		if (null == aOrdersHistoryItem.getPaymentOptions())
		{
			return;
		}

		PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
		PaymentOptions paymentOptions = paymentCoordinator.getPaymentOptions();

		// When true, the card and cash cases below return early and keep the existing selection.
		boolean bonusPaymentDisable = PaymentCoordinator.getInstance().isCashDeniedForUser();

		String savedPaymentType = aOrdersHistoryItem.getPaymentOptions().getPaymentType();

		ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

		boolean isNotCardCash = PaymentCoordinator.getInstance().isNotCardCash();

		// Family member orders may only use cards belonging to the account owner's payment gate.
		// Other orders use the user's saved cards.
		List<CardForStorage> availableCards;
		if (aOrdersHistoryItem.isFamilyMemberOrder() && clientInfo != null)
		{
			String paymentGateOwnerId = clientInfo.getPaymentGateOwnerId();
			availableCards = PaymentCoordinator.getInstance().getCardsByOwner(paymentGateOwnerId);
		}
		else
		{
			availableCards = PaymentCoordinator.getInstance().getSavedCards();
		}

		// Blanking the type makes the switch match no case, so the current option is kept.
		if (savedPaymentType.equalsIgnoreCase("cash") && !isNotCardCash && clientInfo != null)
		{
			savedPaymentType = "";
		}

		// For family orders, cashless falls back to card when the account forbids cashless and the
		// owner has cards.
		if (aOrdersHistoryItem.isFamilyMemberOrder() && clientInfo != null)
		{
			String paymentGateOwnerId = clientInfo.getPaymentGateOwnerId();
			boolean isCashless = savedPaymentType.equalsIgnoreCase("cashless");
			boolean cashlessNotAllowed = !clientInfo.isFamilyAccountUseCashless();
			List<CardForStorage> cardsForStorage = paymentCoordinator.getCardsByOwner(paymentGateOwnerId);
			boolean hasCards = !cardsForStorage.isEmpty();
			if (isCashless && cashlessNotAllowed && hasCards)
			{
				savedPaymentType = "card";
			}
		}

		// This check sees the result of the one above. A card type falls back to cashless when
		// cards are forbidden or missing, provided cashless is allowed.
		if (aOrdersHistoryItem.isFamilyMemberOrder() && clientInfo != null)
		{
			String paymentGateOwnerId = clientInfo.getPaymentGateOwnerId();
			boolean isCard = savedPaymentType.equalsIgnoreCase("card");
			boolean cardNotAllowed = !clientInfo.isFamilyAccountUseBankCard();
			List<CardForStorage> cardsForStorage = paymentCoordinator.getCardsByOwner(paymentGateOwnerId);
			boolean noCards = cardsForStorage.isEmpty();
			if ((isCard) && (cardNotAllowed || noCards) && (clientInfo.isFamilyAccountUseCashless()))
			{
				savedPaymentType = "cashless";
			}
		}

		switch (savedPaymentType)
		{
			case "qr":
				paymentOptions.setUseQR();
				break;

			case "card":
				// Google Pay is restored only if card pay is available and payment is ready;
				// otherwise cash is used. Apple Pay orders always fall back to cash.
				boolean useGooglePay = aOrdersHistoryItem.isGooglePayUsed();
				if (useGooglePay)
				{
					boolean allowedCardPay = paymentCoordinator.isCardPayAvailable();
					boolean paymentReady = paymentCoordinator.isPaymentReady();

					if (allowedCardPay && paymentReady)
					{
						paymentOptions.setUseGooglePay();
					}
					else
					{
						paymentOptions.setUseCash();
					}
					break;
				}
				if (aOrdersHistoryItem.isApplePayUsed())
				{
					paymentOptions.setUseCash();
					break;
				}
				if (bonusPaymentDisable)
				{
					break;
				}
				// Prefers the card used before, then the first available card, and falls back to
				// cash when none exists.
				String selectedCardId = aOrdersHistoryItem.getPaymentOptions().getSelectedCardId();

				CardForStorage selectedCard = null;

				for (CardForStorage card : availableCards)
				{
					if (card.getCardId().equals(selectedCardId))
					{
						selectedCard = card;
						break;
					}
				}
				if (selectedCard == null)
				{
					if (!availableCards.isEmpty())
					{
						selectedCard = availableCards.get(0);
					}
				}
				if (selectedCard != null)
				{
					paymentOptions.setUseCard(selectedCard.getCardId());
				}
				else
				{
					paymentOptions.setUseCash();
				}
				break;

			case "cash":
				if (bonusPaymentDisable)
				{
					break;
				}
				paymentOptions.setUseCash();
				break;
			case "cashless":
			case "cashless_n_cash":
				// With a cashless minimum limit, cashless is chosen only when the coordinator's
				// feature value is positive. Without a known client, cash is used.
				if (clientInfo != null && clientInfo.useCashlessMinLimit())
				{
					double featureValue = PaymentCoordinator.getInstance().getFeatureValue();
					if (featureValue > 0)
					{
						paymentOptions.setUseCashless();
					}
					else
					{
						paymentOptions.setUseCash();
					}
				}
				else if (clientInfo != null)
				{
					paymentOptions.setUseCashless();
				}
				else
				{
					paymentOptions.setUseCash();
				}

				break;
		}
	}

	/**
	 * Merges the saved requirement states into the requirements stored for the item's resolved
	 * crew type and saves the result. Nothing is saved when either list is null or empty.
	 */
	public void applyRequirements(OrdersHistoryItem aOrdersHistoryItem)
	{
		List<RequirementState> savedRequirements = aOrdersHistoryItem.getRequirements();

		RequirementsManager requirementsManager = RequirementsManager.getInstance();
		CrewType itemCrewType = findCrewType(aOrdersHistoryItem);
		List<Requirement> availableRequirements = requirementsManager.getSavedRequirements(itemCrewType, false, false);

		if (null != availableRequirements && !availableRequirements.isEmpty() && null != savedRequirements && !savedRequirements.isEmpty())
		{
			List<Requirement> mergedRequirements = mergeRequirements(availableRequirements, savedRequirements);

			if (mergedRequirements != null)
			{
				requirementsManager.saveRequirements(itemCrewType, mergedRequirements);
			}
		}
	}
}
