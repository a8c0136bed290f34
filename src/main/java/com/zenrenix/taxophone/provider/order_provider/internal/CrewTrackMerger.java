/*
 * Merges the crew's route key points from a newly fetched order into the queue held by the
 * previous order's crew. It then moves the new crew's map position to the latest point, saves and
 * rescales the merged queue, and sets that same queue on the new crew. clampTimeToOneMinuteAgo is
 * a separate helper that limits how old a key point timestamp string may be.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import utils.DateFormatUtils;
import time.TimeProvider;
import va.CrewTrackStorage;
import app.order.OrderController;

import java.util.Date;
import java.util.List;
import java.util.Queue;

/**
 * Слияние треков экипажа
 */
public abstract class CrewTrackMerger {

    /**
     * Слияние ключевых точек
     * @param oldOrder ранее полученный заказ
     * @param newOrder текущий заказ
     */
    public static void mergeCrewTracks(CreatedOrder oldOrder, CreatedOrder newOrder) {
        // A missing order, crew or crew coordinates ends the merge early and leaves the new crew's
        // key points untouched.
        if (oldOrder == null) return;
        if (newOrder == null) return;

        // На основании ранее накопленных треков, дополняем историю новыми данным
        CrewInfo oldCrew = oldOrder.getAssignedCrew();
        if (oldCrew == null) return;
        if (!oldCrew.withCoordinates()) return;

        CrewInfo newCrew = newOrder.getAssignedCrew();
        if (newCrew == null) return;
        if (!newCrew.withCoordinates()) return;

        CrewTracksResponse newTracks = newOrder.getCrewTracks();
        Queue<KeyPoint> oldTracks = oldCrew.getCrewKeyPoints();
        if (newTracks != null) {
            List<KeyPoint> crewKeyPoints = newTracks.getCrewKeyPoints();

            // Дополняем старый список новыми точками
            if (crewKeyPoints != null) {
                for (KeyPoint point : crewKeyPoints) {
                    // Appends only points the queue doesn't already contain by KeyPoint equality,
                    // so points repeated across polls are queued once and arrival order is kept.
                    if (!oldTracks.contains(point)) oldTracks.offer(point);
                }

                // Обновляем данные о расположении экипажа на карте
                if (!crewKeyPoints.isEmpty()) {
                    KeyPoint lastPoint = crewKeyPoints.get(crewKeyPoints.size() - 1);
                    // Only the batch's last point moves the crew, and a zero latitude or longitude
                    // leaves the current coordinates in place.
                    if (lastPoint != null && lastPoint.getLatitude() != 0 && lastPoint.getLongitude() != 0) {
                        newCrew.setLatitude(lastPoint.getLatitude());
                        newCrew.setLongitude(lastPoint.getLongitude());
                    }
                }
            }
        }

        // This also runs when the response carried no tracks, so the old history is still saved
        // and handed on; saving comes before the rescaling below.
        CrewTrackStorage.getInstance().saveCrewKeyPoints(oldTracks);
        scaleKeyPointDurations(oldTracks, 10000.0F, OrderController.getInstance().getPendingOrderId());

        // Сохраняем треки
        newCrew.setCrewKeyPoints(oldTracks);
    }

    /**
     * Stretches totals below desiredDuration by 1.5 times the needed ratio. For example, 2000 and
     * 3000 ms give 10000/5000*1.5 = 3, so 6000 and 9000, and then serviceDuration is added to
     * each. Totals above 1.25 times the target with more than two points shrink to exactly the
     * target, and totals of zero or in between are left as they are.
     */
    public static void scaleKeyPointDurations(
            Queue<KeyPoint> keyPoints,
            float desiredDuration,
            long serviceDuration) {
        if (keyPoints == null) return;

        long totalDuration = 0;
        for (KeyPoint currentPoint : keyPoints) {
            if (currentPoint == null) continue;
            totalDuration += currentPoint.getDuration();
        }

        // Splits serviceDuration over the gaps only for more than two points; with two or fewer,
        // each point gets all of it.
        long durationPerNode = serviceDuration / (keyPoints.size() > 2 ? (keyPoints.size() - 1) : 1);

        if (totalDuration > 0 && totalDuration < desiredDuration) {
            float ratio = desiredDuration / totalDuration * 1.5f;
            for (KeyPoint currentPoint : keyPoints) {
                currentPoint.setDuration((long) (currentPoint.getDuration() * ratio));
                currentPoint.setDuration(currentPoint.getDuration() + durationPerNode);
            }
        } else if (totalDuration > 0 && totalDuration > desiredDuration * 1.25 && keyPoints.size() > 2) {
            float ratio = desiredDuration / totalDuration;
            for (KeyPoint currentPoint : keyPoints) {
                currentPoint.setDuration((long) (currentPoint.getDuration() * ratio));
                currentPoint.setDuration(currentPoint.getDuration() + durationPerNode);
            }
        }
    }

    /**
     * Returns now minus one minute, in the same format, when the corrected time is more than 60 s
     * behind the device clock; otherwise, including future times, the input string comes back
     * unchanged.
     */
    public static String clampTimeToOneMinuteAgo( String keyPointTime ) {
        Date serverTime = DateFormatUtils.parseDate( keyPointTime );
        Date timeProviderTime = TimeProvider.getInstance().correctTime( serverTime );
        Date nowDate = new Date();

        long diffInMillisec = nowDate.getTime() - (timeProviderTime).getTime();

        if (diffInMillisec > 60 * 1000 ){
            Date targetDate = new Date();
            targetDate.setTime( nowDate.getTime() - 60 * 1000);
            keyPointTime = DateFormatUtils.formatDate(targetDate);
        }

        return keyPointTime;
    }
}
