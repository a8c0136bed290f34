/*
 * Converts order and device times between time zones, applies server and zone corrections to
 * dates, and builds display strings such as elapsed time and GMT labels. Zone offsets come from
 * TaxophoneTimeZone.getOffset() and are applied as minutes through Calendar.add. Each zone shift
 * is the difference between two offsets, with the sign chosen per method. Several helpers read
 * shared singletons, namely the uncreated or updated order from OrderController and the device
 * zone from TimeProvider, so their results depend on that state when they are called. The hour
 * helpers fold in a prior-order correction from getPriorOrderOffset.
 */
package app.order.time;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.order.OrderController;

import reporting.ErrorReporter;

import time.TimeProvider;

/**
 * Стандартные методы для расчета времени по часовым поясам
 */
public abstract class OrderTimeUtils {

    public static Date applyServerOffset(Date target) {
        final Calendar calendar = Calendar.getInstance();
        // A null target is not treated as an error: the untouched Calendar gives the current time.
        if (target != null) {
            calendar.setTime(target);
            calendar.add(Calendar.MILLISECOND, (int) OrderController.getInstance().getPendingOrderId());
        }
        return calendar.getTime();
    }

    /**
     * Whole hours and the fractional part are applied separately. For example, hours = 2.5
     * subtracts 2 hours and round(0.5 * 60) = 30 minutes, plus the prior-order minutes. A null
     * target returns the current time unshifted.
     */
    public static Date subtractHours(Date target, double hours) {
        final Calendar calendar = Calendar.getInstance();
        if (target != null) {
            calendar.setTime(target);
            calendar.add(Calendar.HOUR_OF_DAY, -(int)hours);
            calendar.add(Calendar.MINUTE, -(int)Math.round((hours - (int)hours) * 60) - getPriorOrderOffset());
        }
        return calendar.getTime();
    }

    /**
     * Mirror of subtractHours: 1.25 adds 1 hour and 15 minutes, plus the prior-order minutes. The
     * (int) cast truncates toward zero, so the sign stays consistent for negative input.
     */
    public static Date addHours(Date target, double hours) {
        final Calendar calendar = Calendar.getInstance();
        if (target != null) {
            calendar.setTime(target);
            calendar.add(Calendar.HOUR_OF_DAY, (int)hours);
            calendar.add(Calendar.MINUTE, (int)Math.round((hours - (int)hours) * 60) + getPriorOrderOffset());
        }
        return calendar.getTime();
    }

    public static Date toDepartureTimezone(Date utcTime) {
        final TaxophoneTimeZone currentZone = TimeProvider.getInstance().getCurrentTimeZone();
        final TaxophoneTimeZone orderZone = OrderController.getInstance().getUncreatedOrder().getDepartureTimezone();
        // The shift is current minus order offset. With a current offset of 180 and an order
        // offset of 300, the time moves by -120 minutes. If either zone is null there is no shift,
        // but seconds and milliseconds are still cleared.
        final int deltaZone = (currentZone != null && orderZone != null) ? (currentZone.getOffset() - orderZone.getOffset()) : 0;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(utcTime);
        calendar.add(Calendar.MINUTE, deltaZone);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }


    /**
     * Время в переданном часовом поясе относительно текущего часового пояса.
     */
    public static Calendar toCalendarInZone(Date date, TaxophoneTimeZone zone) {
        final TaxophoneTimeZone currentZone = TimeProvider.getInstance().getCurrentTimeZone();
        // The sign is the reverse of toDepartureTimezone: the target zone offset minus the current
        // zone offset.
        final int deltaZone = (currentZone != null && zone != null) ? (zone.getOffset() - currentZone.getOffset()) : 0;

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, deltaZone);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar toAdjustedCalendar(Date planningTime,
                                              double time,
                                              boolean sample) {
        // Hours are subtracted first, including the prior-order correction. The zone correction is
        // then added on top by adjustToZone.
        Calendar departureTime = Calendar.getInstance();
        departureTime.setTime(OrderTimeUtils.subtractHours(planningTime, time));
        return adjustToZone(departureTime, sample);
    }

    /**
     * With sample set, the updated order's zone is used, or CURRENT when there is no updated
     * order. Otherwise the uncreated order's zone is used. The reference zone is the Calendar
     * default offset at this instant. For example, with reference 180, device 180 and order 300,
     * the first term adds nothing and the second adds 120 minutes. The passed calendar is modified
     * in place and also returned.
     */
    private static Calendar adjustToZone(Calendar departureTime, boolean sample) {
        final TaxophoneTimeZone orderZone;

        if (sample) {
            final UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
            orderZone = updatedOrder != null
                    ? updatedOrder.getDepartureTimezone()
                    : TaxophoneTimeZone.CURRENT;
        } else {
            orderZone = OrderController.getInstance().getUncreatedOrder().getDepartureTimezone();
        }
        final TaxophoneTimeZone deviceZone = TimeProvider.getInstance().getCurrentTimeZone();
        
        int correct = 0;
        final TaxophoneTimeZone zone = new TaxophoneTimeZone(getOffsetMinutes(Calendar.getInstance()));
        if (!deviceZone.equals(zone)) correct += zone.getOffset() - deviceZone.getOffset();
        if (orderZone != null && !orderZone.equals(zone)) correct -= zone.getOffset() - orderZone.getOffset();
        if (correct != 0) departureTime.add(Calendar.MINUTE, correct);
        return departureTime;
    }
    
    /**
     * The target must be non-null, because there is no null guard before Calendar.setTime.
     */
    public static Date addTimeCorrection(Date target) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(target);
        calendar.add(Calendar.MILLISECOND, getTimeCorrection());
        return calendar.getTime();
    }

    /**
     * The server offset is cast to int, and the zone term (minutes) is turned into milliseconds.
     * addTimeCorrection adds the result as milliseconds.
     */
    public static int getTimeCorrection() {
        // Worked example: with a server offset of 5,000 ms, a CURRENT offset of 180 and a device
        // offset of 120, the result is 5000 - 60000 * 60 = -3,595,000 ms.
        TaxophoneTimeZone orderZone = TaxophoneTimeZone.CURRENT;
        TaxophoneTimeZone deviceZone = TimeProvider.getInstance().getCurrentTimeZone();
        long correct = TimeProvider.getInstance().getServerTimeOffset();
        if (orderZone != null && deviceZone != null) {
            correct -= 60000L * (orderZone.getOffset() - deviceZone.getOffset());
        }
        return (int)correct;
    }

    private static final int PRIOR_ORDER_OFFSET = 0;
    /**
     * A correction applies only to a prior order. It is the Calendar default offset minus the
     * TimeProvider zone offset, in minutes, and 0 when the two zones are equal or the order is not
     * prior.
     */
    private static int getPriorOrderOffset() {
        final UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null && order.isPrior()) {
            final TaxophoneTimeZone zone = TimeProvider.getInstance().getCurrentTimeZone();
            final TaxophoneTimeZone current = new TaxophoneTimeZone(getOffsetMinutes(Calendar.getInstance()));
            if (!zone.equals(current)) return current.getOffset() - zone.getOffset();
        }
        return PRIOR_ORDER_OFFSET;
    }

    public static int getOffsetMinutes(Calendar calendar) {
        // The offset is taken at the calendar's own instant, so daylight saving time is included.
        // For example, 10,800,000 ms / 60000 gives 180. A null calendar gives 0.
        return calendar != null ? (calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60000) : 0;
    }

    public static Date convertToZone(Date target, final TaxophoneTimeZone orderZone) {
        // The target is returned unchanged when the order zone is null, the device zone is null,
        // or the zones are equal. Otherwise it is shifted by the order offset minus the device
        // offset. A null target in that case yields the shifted current time.
        if (orderZone == null) return target;
        Date result = target;
        final TaxophoneTimeZone deviceZone = TimeProvider.getInstance().getCurrentTimeZone();
        if (deviceZone != null && !deviceZone.equals(orderZone)) {
            final int deltaZone = orderZone.getOffset() - deviceZone.getOffset();
            final Calendar calendar = Calendar.getInstance();
            if (target != null) calendar.setTime(target);
            calendar.add(Calendar.MINUTE, deltaZone);
            result = calendar.getTime();
        }
        return result;
    }

    /**
     * The order's createTime is only checked for presence. The elapsed interval is measured from
     * the OrderController creation timestamp, parsed as epoch milliseconds and passed through
     * TimeProvider.correctTime. If that timestamp is missing or unparsable, creation stays at the
     * current time, the interval is not positive, and "\n00:00" is returned.
     */
    public static String formatElapsedTime(CreatedOrder order) {
        try {
            final String createTime = order.getCreateTime();
            if (createTime != null && !createTime.isEmpty()) {
                final String orderNotes = OrderController.getInstance().getOrderCreateTime();
                Date creation = new Date();
                final Date now = new Date();
                if (orderNotes != null && !orderNotes.isEmpty()) {
                    try {
                        creation.setTime(Long.parseLong(orderNotes));
                        creation = TimeProvider.getInstance().correctTime(creation);
                    } catch (Exception exc) {
                        ErrorReporter.getInstance().report(exc);
                    }
                }
                if (creation != null) {
                    final long dsTs = creation.getTime();
                    final long nowTs = now.getTime();
                    // The interval is split into days, hours, minutes and seconds, removing each
                    // unit before taking the next. For example, 3,723,000 ms gives "\n01:02:03",
                    // and 90,061,000 ms gives "\n1:01:01:01". Fewer than 60 seconds prints as
                    // "\n00:SS".
                    long elapsedTime = nowTs - dsTs;
                    if (elapsedTime > 0) {
                        final long day = TimeUnit.MILLISECONDS.toDays(elapsedTime);
                        elapsedTime -= TimeUnit.DAYS.toMillis(day);
                        final long hour = TimeUnit.MILLISECONDS.toHours(elapsedTime);
                        elapsedTime -= TimeUnit.HOURS.toMillis(hour);
                        final long minute = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
                        elapsedTime -= TimeUnit.MINUTES.toMillis(minute);
                        final long second = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);
                        if (day > 0) {
                            return String.format(Locale.US, "\n%d:%02d:%02d:%02d", day, hour, minute, second);
                        } else if (hour > 0) {
                            return String.format(Locale.US, "\n%02d:%02d:%02d", hour, minute, second);
                        } else if (minute > 0) {
                            return String.format(Locale.US, "\n%02d:%02d", minute, second);
                        } else {
                            return String.format(Locale.US, "\n%02d:%02d", 0, second);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            ErrorReporter.getInstance().report(exc);
        }
        return "\n00:00";
    }

    /**
     * Returns false whenever the uncreated order departs now. Otherwise the departure time is
     * compared with time; if the departure date is null, the current time is compared instead.
     */
    public static boolean isDepartureBefore(Date time) {
        boolean isBefore = false;
        if (!OrderController.getInstance().getUncreatedOrder().isDepartureTimeNow()) {
            final UncreatedOrder uncreated = OrderController.getInstance().getUncreatedOrder();
            final TaxophoneTimeZone deviceZone = TimeProvider.getInstance().getCurrentTimeZone();
            final TaxophoneTimeZone orderZone = uncreated.getDepartureTimezone();
            final Calendar calendar = Calendar.getInstance();
            final Date orderTime = uncreated.getDepartureTimeInDateFormat();
            // The departure time is moved by the device offset minus the order offset only when
            // deviceZone.compareTo(orderZone) > 0. In every other case it is compared as stored.
            if (deviceZone != null & orderZone != null && deviceZone.compareTo(orderZone) > 0) {
                final int deltaZone = deviceZone.getOffset() - orderZone.getOffset();
                if (orderTime != null) {
                    calendar.setTime(orderTime);
                    calendar.add(Calendar.MINUTE, deltaZone);
                }
            } else if (orderTime != null) {
                calendar.setTime(orderTime);
            }
            isBefore = calendar.getTime().compareTo(time) < 0;
        }
        return isBefore;
    }

    /**
     * The stored string is returned as is unless useCurrentZone is set, the departure is not now,
     * and both zones are known and differ. In that case the time is shifted by device minus order
     * offset and reformatted in the same yyyyMMddHHmmss pattern.
     */
    public static String getDepartureTimeString(UncreatedOrder order, boolean useCurrentZone) {
        String result = order.getDepartureTimeInStringFormat();
        final TaxophoneTimeZone deviceZone = TimeProvider.getInstance().getCurrentTimeZone();
        final TaxophoneTimeZone orderZone = order.getDepartureTimezone();
        if (useCurrentZone && !order.isDepartureTimeNow() && deviceZone != null && orderZone != null && !deviceZone.equals(orderZone)) {
            final int deltaZone = deviceZone.getOffset() - orderZone.getOffset();
            final Calendar calendar = Calendar.getInstance();
            final Date orderTime = order.getDepartureTimeInDateFormat();
            if (orderTime != null) {
                calendar.setTime(orderTime);
                calendar.add(Calendar.MINUTE, deltaZone);
            }
            result = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(calendar.getTime());
        }
        return result;
    }

    /**
     * Округляет вверх до следующих 5 минут
     */
    public static Calendar roundUpToFiveMinutes(Calendar calendar) {
        // The caller's calendar is mutated and returned, not copied. For example, 10:07 has
        // remainder 2, so 3 minutes are added to give 10:10. A time of 10:10 is left as is.
        // Seconds are not touched.
        final Calendar result = calendar;
        final int minutes = result.get(Calendar.MINUTE);
        final int remainder = minutes % 5;
        if (remainder != 0) {
            result.add(Calendar.MINUTE, 5 - remainder);
        }
        return result;
    }

    public static String formatGmtLabel(TaxophoneTimeZone zone) {
        if (zone != null) {
            StringBuilder label = new StringBuilder();
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, zone.getOffset());
            // For an offset of 330 minutes, 19,800,000 ms gives hours 5 and minutes 30, producing
            // "GMT+05:30". For -210 minutes, Math.abs turns -3 and -30 into "GMT-03:30". An offset
            // of 0 prints "GMT+00:00".
            final int milliseconds = zone.getOffset() * 60000;
            final String hourMillis = String.format(Locale.US, "%02d:%02d"
                    , Math.abs((milliseconds / 1000) / 3600)
                    , Math.abs(((milliseconds / 1000) / 60) % 60)
            );
            label.append("GMT").append(milliseconds >= 0 ? "+" : "-")
                    .append(hourMillis)
            ;
            final String timeZone = zone.getName();
            // The zone name is appended only when it differs case-insensitively from the computed
            // label, so a name such as "gmt+05:30" is not shown twice. A null zone gives an empty
            // string.
            if (timeZone.toLowerCase().equals(label.toString().toLowerCase())) {
                return label.toString();
            } else {
                return label.toString() + " " + timeZone;
            }
        }
        return "";
    }

    /**
     * Если часовой пояс заказа отличается от переданного, переводит заказ на текущее время
     */
    public static void resetDepartureTimeOnZoneChange(TaxophoneTimeZone zone) {
        final UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        final TaxophoneTimeZone orderZone = order.getDepartureTimezone();
        // Nothing changes when the order has no zone or already matches the given zone. Otherwise
        // the order is switched to "now", using the current time as adjusted by
        // TimeProvider.applyTimeZone.
        if (orderZone != null && !orderZone.equals(zone)) {
            final Calendar calendar = TimeProvider.getInstance().applyTimeZone(Calendar.getInstance());
            if (calendar != null) {
                final Date now = calendar.getTime();
                order.setDepartureTimeNow(true);
                order.setDepartureTime(now);
            }
        }
    }


}
