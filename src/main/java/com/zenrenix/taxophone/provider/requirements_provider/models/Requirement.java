package com.zenrenix.taxophone.provider.requirements_provider.models;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import android.text.TextUtils;

/**
 * An order requirement (child seat, pet, ...) or an application (an extra service) as the server
 * lists them. One the client picked is selected; one that can rate a finished trip can also be
 * chosen in the feedback.
 */
public class Requirement {
    @SerializedName("id")
    private int requirementId;
    @SerializedName("name")
    private String name;
    @SerializedName("is_application")
    private boolean application;
    /** Crew type ids the requirement applies to; empty means every crew type. */
    @SerializedName("crew_group_ids")
    private List<Integer> crewGroupIds;
    @SerializedName("selected")
    private boolean selected;
    @SerializedName("can_use_for_feedback")
    private boolean canUseForFeedback;
    @SerializedName("selected_feedback")
    private boolean selectedFeedback;
    /** The ratings ("bad", "neutral", "good") the requirement can be chosen for; empty: all. */
    @SerializedName("feedback_ratings")
    private List<String> feedbackRatings;
    /** The requirement carries the tip for the driver as its number value. */
    @SerializedName("is_tips")
    private boolean tips;
    /** The system requirement that raises the order's cost to hurry its search. */
    @SerializedName("is_acceleration")
    private boolean acceleration;

    public Requirement() {
    }

    public Requirement(int requirementId, String name) {
        this.requirementId = requirementId;
        this.name = name;
    }

    public int getRequirementId() {
        return requirementId;
    }

    /**
     * The comment (-100) and other-phone (-200) rows listed among the requirements are named by
     * what they open.
     */
    public String getName() {
        if (name == null && (requirementId == -100 || requirementId == -200)) {
            return TaxophoneApplication.instance().getString(requirementId == -100
                    ? R.string.finish_order_comment_hint : R.string.menu_select_other_phone_desc);
        }
        return name;
    }

    public boolean isApplication() {
        return application;
    }

    public void setApplication(boolean application) {
        this.application = application;
    }

    public List<Integer> getCrewGroupIds() {
        return crewGroupIds != null ? crewGroupIds : new ArrayList<>();
    }

    public void setCrewGroupIds(List<Integer> crewGroupIds) {
        this.crewGroupIds = crewGroupIds;
    }

    /**
     * true when the list of crew types is empty or holds the id.
     */
    public boolean isForCrewType(int crewTypeId) {
        return crewGroupIds == null || crewGroupIds.isEmpty() || crewGroupIds.contains(crewTypeId);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public void setCanUseForFeedback(boolean canUseForFeedback) {
        this.canUseForFeedback = canUseForFeedback;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    public boolean isTips() {
        return tips;
    }

    /** The stars of a rating grouped as the feedback requirements know them. */
    public enum Rating {
        BAD, NEUTRAL, GOOD;

        /** 0 to 2 stars are bad, 3 neutral, 4 and 5 good. */
        public static Rating fromInteger(int rating) {
            return rating <= 2 ? BAD : rating == 3 ? NEUTRAL : GOOD;
        }
    }

    /** The requirement can be chosen in the feedback of a trip rated so. */
    public boolean isUseAttrForRating(Rating rating) {
        return canUseForFeedback && (feedbackRatings == null || feedbackRatings.isEmpty()
                || feedbackRatings.contains(rating.name().toLowerCase(java.util.Locale.US)));
    }

    /** The icon a feedback requirement shows in the finish screen's choices. */
    public static int getImageForFeedback(Requirement requirement) {
        return requirement != null && requirement.isSelectedFeedback() ? R.drawable.ic_good_driver : R.drawable.ic_user_comment;
    }

    /**
     * The requirement's value: what kind it is, its bounds or choices, its default and what the
     * client set. Null for the rows that are not requirements (the comment and the other phone).
     */
    @SerializedName("value")
    private Value value;

    /**
     * A copy the client can edit without touching the original: the value is copied too.
     */
    public Requirement(Requirement other) {
        this.requirementId = other.requirementId;
        this.name = other.name;
        this.application = other.application;
        this.crewGroupIds = other.crewGroupIds != null ? new ArrayList<>(other.crewGroupIds) : null;
        this.selected = other.selected;
        this.canUseForFeedback = other.canUseForFeedback;
        this.selectedFeedback = other.selectedFeedback;
        this.feedbackRatings = other.feedbackRatings != null ? new ArrayList<>(other.feedbackRatings) : null;
        this.tips = other.tips;
        this.acceleration = other.acceleration;
        this.value = other.value != null ? new Value(other.value) : null;
    }

    public void setRequirementId(long requirementId) {
        this.requirementId = (int) requirementId;
    }

    public Value getValue() {
        return value;
    }

    /**
     * A real requirement, with a value; false for the comment and other-phone rows listed among
     * the requirements.
     */
    public boolean isRequirement() {
        return value != null;
    }

    /**
     * Puts the value back to its default.
     */
    public void restoreDefault() {
        if (value != null) {
            value.restoreDefault();
        }
    }

    /**
     * Requirements are the same when their ids are: a copy equals its original.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Requirement)) return false;
        return requirementId == ((Requirement) other).requirementId;
    }

    @Override
    public int hashCode() {
        return requirementId;
    }

    /**
     * The kinds of value, in this order (list rows use the ordinal as their view type): a yes/no,
     * a number, a number from a list, a text, a named value from a list, a date, a date and time.
     */
    public enum ValueType {
        @SerializedName("bool") BOOL,
        @SerializedName("num") NUM,
        @SerializedName("num_list") NUM_LIST,
        @SerializedName("str") STR,
        @SerializedName("enum") ENUM,
        @SerializedName("date") DATE,
        @SerializedName("date_time") DATE_TIME
    }

    /**
     * One choice of an ENUM value: its name (what is stored) and its title in the client's
     * language, when the server gives one.
     */
    public static class EnumValue {
        @SerializedName("name")
        private String name;
        @SerializedName("title")
        private String title;

        public EnumValue(String name, String title) {
            this.name = name;
            this.title = title;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * A requirement's value. Yes/no values are kept as a boolean, numbers, dates (epoch
     * milliseconds) and list numbers as a number, texts and ENUM names as a text.
     */
    public static class Value {
        private static final int DEFAULT_STR_MAX_LEN = 255;

        @SerializedName("type")
        private ValueType valueType;
        @SerializedName("bool_value")
        private Boolean booleanValue;
        @SerializedName("num_value")
        private Double numberValue;
        @SerializedName("str_value")
        private String stringValue;
        @SerializedName("default_bool")
        private Boolean defaultBooleanValue;
        @SerializedName("default_num")
        private Double defaultNumberValue;
        @SerializedName("default_str")
        private String defaultStringValue;
        @SerializedName("num_min")
        private Double numMinValue;
        @SerializedName("num_max")
        private Double numMaxValue;
        @SerializedName("num_step")
        private Double numIncrement;
        @SerializedName("num_frac_len")
        private int numFracLen;
        @SerializedName("str_max_len")
        private int strMaxLen;
        @SerializedName("num_list")
        private List<Double> numListValues;
        @SerializedName("enum_values")
        private List<EnumValue> enumValues;
        @SerializedName("with_seconds")
        private boolean useSecondsForDateTime;

        public Value(ValueType valueType) {
            this.valueType = valueType;
        }

        public Value(Value other) {
            this.valueType = other.valueType;
            this.booleanValue = other.booleanValue;
            this.numberValue = other.numberValue;
            this.stringValue = other.stringValue;
            this.defaultBooleanValue = other.defaultBooleanValue;
            this.defaultNumberValue = other.defaultNumberValue;
            this.defaultStringValue = other.defaultStringValue;
            this.numMinValue = other.numMinValue;
            this.numMaxValue = other.numMaxValue;
            this.numIncrement = other.numIncrement;
            this.numFracLen = other.numFracLen;
            this.strMaxLen = other.strMaxLen;
            this.numListValues = other.numListValues != null ? new ArrayList<>(other.numListValues) : null;
            this.enumValues = other.enumValues != null ? new ArrayList<>(other.enumValues) : null;
            this.useSecondsForDateTime = other.useSecondsForDateTime;
        }

        public ValueType getValueType() {
            return valueType;
        }

        /**
         * The value as kept for its kind: a Boolean, a Double or a String; null when unset.
         */
        public Object getCurrentValue() {
            if (valueType == null) {
                return null;
            }
            switch (valueType) {
                case BOOL:
                    return booleanValue;
                case STR:
                case ENUM:
                    return stringValue;
                default:
                    return numberValue;
            }
        }

        public void setCurrentValue(boolean value) {
            booleanValue = value;
        }

        public void setCurrentValue(long value) {
            numberValue = (double) value;
        }

        public void setCurrentValue(double value) {
            numberValue = value;
        }

        public void setCurrentValue(String value) {
            stringValue = value;
        }

        public boolean getBooleanValue() {
            return booleanValue != null && booleanValue;
        }

        /**
         * The number cut to a whole one; 0 when unset.
         */
        public long getNumberValue() {
            return numberValue != null ? numberValue.longValue() : 0L;
        }

        /**
         * 0 when unset.
         */
        public double getDecimalValue() {
            return numberValue != null ? numberValue : 0.0;
        }

        public String getStringValue() {
            return stringValue;
        }

        /**
         * The title of the ENUM choice the value names, when the server gave one; else null.
         */
        public String getTranslatedCurrentValue() {
            if (valueType != ValueType.ENUM || enumValues == null || stringValue == null) {
                return null;
            }
            for (EnumValue enumValue : enumValues) {
                if (enumValue != null && stringValue.equals(enumValue.getName())) {
                    return TextUtils.isEmpty(enumValue.getTitle()) ? null : enumValue.getTitle();
                }
            }
            return null;
        }

        /**
         * A number with fraction digits (its fraction length is above 0).
         */
        public boolean isDecimalValue() {
            return numFracLen > 0;
        }

        public int getTypeNumFracLen() {
            return numFracLen;
        }

        /**
         * No maximum given means any number.
         */
        public double getTypeNumMaxValue() {
            return numMaxValue != null ? numMaxValue : Long.MAX_VALUE;
        }

        /**
         * No minimum given means 0.
         */
        public double getTypeNumMinValue() {
            return numMinValue != null ? numMinValue : 0.0;
        }

        /**
         * The step of the plus and minus buttons; 1 when none is given.
         */
        public double getTypeNumIncrement() {
            return numIncrement != null && numIncrement > 0 ? numIncrement : 1.0;
        }

        public boolean negativeValuesAllowed() {
            return getTypeNumMinValue() < 0;
        }

        /**
         * The longest text allowed; 255 when none is given.
         */
        public int getTypeStrMaxLen() {
            return strMaxLen > 0 ? strMaxLen : DEFAULT_STR_MAX_LEN;
        }

        public List<Double> getTypeNumListValues() {
            return numListValues;
        }

        public List<EnumValue> getTypeEnumValues() {
            return enumValues;
        }

        /**
         * The names of the ENUM choices, in their order; null without choices.
         */
        public List<String> getTypeStrListValues() {
            if (enumValues == null) {
                return null;
            }
            List<String> names = new ArrayList<>();
            for (EnumValue enumValue : enumValues) {
                names.add(enumValue != null ? enumValue.getName() : null);
            }
            return names;
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }

        /**
         * Whether the value differs from its default.
         */
        public boolean isValueChanged() {
            if (valueType == null) {
                return false;
            }
            switch (valueType) {
                case BOOL:
                    return getBooleanValue() != (defaultBooleanValue != null && defaultBooleanValue);
                case STR:
                case ENUM:
                    return !TextUtils.equals(stringValue, defaultStringValue);
                default:
                    return getDecimalValue() != (defaultNumberValue != null ? defaultNumberValue : 0.0);
            }
        }

        public void restoreDefault() {
            booleanValue = defaultBooleanValue;
            numberValue = defaultNumberValue;
            stringValue = defaultStringValue;
        }
    }

    public boolean isAcceleration() {
        return acceleration;
    }
}
