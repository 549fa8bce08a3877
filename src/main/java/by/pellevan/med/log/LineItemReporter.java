/*
 * Listens to waterfall events and turns each one into a LineItemReport, which it passes to the
 * JsonReporter. It keeps SystemClock uptime stamps per line-item id in a map to derive timings:
 * latency from attempt start to fill, no-fill or error; idle time from fill to show request or to
 * expiry; and impression duration from show request to dismissal, reward or show failure. Error,
 * no-fill, expiry, dismissal and show failure remove the item's record; ready and rewarded keep it
 * so later events can use its stamps. An event that needs an earlier stamp which cannot be found
 * is written to the registry's server log, mostly with code -6, and no report is sent.
 */
package by.pellevan.med.log;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.plugins.PluginReg;

import java.util.HashMap;
import java.util.Locale;

public final class LineItemReporter extends WaterfallBus.Listener {
    private final Registry _registry;
    private final JsonReporter _reporter;

    /**
     * Holds at most one record per line-item id, so a new attempt for the same id reuses that
     * record and overwrites its stamps.
     */
    private final HashMap<String, TimeRecord> _timeRecords = new HashMap<>();

    /**
     * Each stamp is a SystemClock.uptimeMillis() value, and 0 means "not yet recorded".
     * wasRewarded marks that the impression end was fixed at reward time.
     */
    private static final class TimeRecord {
        final String lineItemId;
        long attemptStarted = 0;
        long attemptFinished = 0;
        long attemptExpired = 0;
        long showStarted = 0;
        long showFinished = 0;
        boolean wasRewarded = false;

        TimeRecord(String id) {
            lineItemId = id;
        }

        /**
         * For example, started 1000 and finished 1250 gives 250 ms. The long difference is cast to
         * int.
         */
        int getAttemptLatency() {
            return (int)(attemptFinished - attemptStarted);
        }

        /**
         * The time between fill and expiry. It is reported as the idle time of an AttemptExpired
         * event.
         */
        int getExpiredTimeout() {
            return (int)(attemptExpired - attemptFinished);
        }

        /**
         * Returns -1 when no fill was recorded, for example when a show is requested without a
         * prior ready event. For example, a fill at 5000 and a show at 8000 give 3000.
         */
        int getIdleTime() {
            if (attemptFinished <= 0) {
                return -1;
            }
            return (int)(showStarted - attemptFinished);
        }

        int getShowDuration() {
            return (int)(showFinished - showStarted);
        }
    }

    public LineItemReporter(JsonReporter reporter, Registry registry) {
        _reporter = reporter;
        _registry = registry;
    }

    /**
     * Creates the record if needed and overwrites only attemptStarted. Other stamps left over from
     * an earlier cycle of the same id are kept.
     */
    private TimeRecord recordAttemptStarted(String lineItemId) {
        TimeRecord timeRecord = _timeRecords.get(lineItemId);
        if (timeRecord == null) {
            timeRecord = new TimeRecord(lineItemId);
            _timeRecords.put(lineItemId, timeRecord);
        }

        timeRecord.wasRewarded = false;
        timeRecord.attemptStarted = SystemClock.uptimeMillis();

        return timeRecord;
    }

    /**
     * Returns null when no attempt start exists, so callers log the problem instead of measuring
     * latency from 0.
     */
    private TimeRecord recordAttemptFinished(String lineItemId) {
        TimeRecord timeRecord = _timeRecords.get(lineItemId);

        if (timeRecord == null || timeRecord.attemptStarted == 0) {
            return null;
        }

        timeRecord.wasRewarded = false;
        timeRecord.attemptFinished = SystemClock.uptimeMillis();

        return timeRecord;
    }

    private TimeRecord recordExpired(String lineItemId) {
        TimeRecord timeRecord = _timeRecords.get(lineItemId);

        if (timeRecord == null || timeRecord.attemptStarted == 0) {
            return null;
        }

        timeRecord.wasRewarded = false;
        timeRecord.attemptExpired = SystemClock.uptimeMillis();

        return timeRecord;
    }

    /**
     * Never returns null: with no prior record, a fresh one is made, its attemptFinished stays 0
     * and the idle time comes out as -1.
     */
    @NonNull
    private TimeRecord recordShowStarted(String lineItemId) {
        TimeRecord timeRecord = _timeRecords.get(lineItemId);
        if (timeRecord == null) {
            timeRecord = new TimeRecord(lineItemId);
            _timeRecords.put(lineItemId, timeRecord);
        }

        timeRecord.wasRewarded = false;
        timeRecord.showStarted = SystemClock.uptimeMillis();

        return timeRecord;
    }

    private TimeRecord recordShowFinished(String lineItemId) {
        final TimeRecord timeRecord = _timeRecords.get(lineItemId);
        if (timeRecord == null || timeRecord.showStarted == 0) {
            return null;
        }

        // After a reward, the end stamp set by recordRewarded is kept, so a later dismissal does
        // not lengthen the recorded duration.
        if (!timeRecord.wasRewarded) {
            timeRecord.showFinished = SystemClock.uptimeMillis();
        }

        return timeRecord;
    }

    /**
     * Fixes the end of the impression at the moment of the reward and flags it, so onDismissed
     * emits nothing further.
     */
    private TimeRecord recordRewarded(String lineItemId) {
        final TimeRecord timeRecord = _timeRecords.get(lineItemId);
        if (timeRecord == null || timeRecord.showStarted == 0) {
            return null;
        }
        timeRecord.showFinished = SystemClock.uptimeMillis();
        timeRecord.wasRewarded = true;
        return timeRecord;
    }

    private void removeTimeRecord(String lineItemId) {
        _timeRecords.remove(lineItemId);
    }

    static int getPluginVersion(PluginNetwork network) {
        return PluginReg.getPluginVersion(network);
    }

    static int getPluginVersion(LineItem lineItem) {
        return getPluginVersion(lineItem.getNetwork());
    }

    static String getNetworkSdkVersion(PluginNetwork network) {
        return PluginReg.getNetworkSdkVersion(network);
    }

    static String getNetworkSdkVersion(LineItem lineItem) {
        return getNetworkSdkVersion(lineItem.getNetwork());
    }

    /**
     * Fills the fields shared by every report. Each call asks Session.getNextSeq() separately, so
     * an event that emits two reports fetches two sequence values.
     */
    private LineItemReport.Builder reportBuilder(LineItem lineItem) {
        return new LineItemReport.Builder()
                .withSessionId(Session.getSessionId(), Session.getNextSeq())
                .withLineItem(lineItem)
                .withSdkVersion(SayMed.SDK_VERSION)
                .withPluginVersion(getPluginVersion(lineItem), getNetworkSdkVersion(lineItem))
                .withTimestampNow();
    }

    @Override
    public void onClick(LineItem lineItem) {
        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.Clicked)
                .build(_registry.serverLog));
    }

    @Override
    public void onDismissed(LineItem lineItem) {
        // The record is read before it is removed, so its duration is still available; it is
        // removed even when the lookup finds nothing.
        final TimeRecord timeRecord = recordShowFinished(lineItem.getId());
        removeTimeRecord(lineItem.getId());

        if (timeRecord == null) {
            _registry.serverLog.logError(lineItem, -6,
                    String.format("Got item shown event, but can't find start show event. %s", lineItem.toString()));
            return;
        }

        if (timeRecord.wasRewarded) {
            // event is presented in onRewarded
            return;
        }

        // A rewarded ad closed without a reward emits RewardedSkipped followed by ImpFinished,
        // with the same duration in both. Other ad types emit only ImpFinished.
        if (lineItem.getAdType() == AdType.Rewarded) {
            _reporter.add(reportBuilder(lineItem)
                    .withStatus(LineItemReport.Status.RewardedSkipped)
                    .withImpressionDurationMs(timeRecord.getShowDuration())
                    .build(_registry.serverLog));
        }

        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.ImpFinished)
                .withImpressionDurationMs(timeRecord.getShowDuration())
                .build(_registry.serverLog));
    }

    @Override
    public void onItemAttempt(LineItem lineItem) {
        recordAttemptStarted(lineItem.getId());
        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.AttemptStarted)
                .build(_registry.serverLog));
    }

    @Override
    public void onItemError(LineItem lineItem, int error, String description) {
        // Code -1 is logged only. The time record is left in place, so a later outcome for the
        // same attempt can still be timed.
        if (error == -1) {
            _registry.serverLog.logError(lineItem, error, description);
            return;
        }

        // Removing the record here means the next attempt for this id starts from a fresh record.
        final TimeRecord timeRecord = recordAttemptFinished(lineItem.getId());
        removeTimeRecord(lineItem.getId());
        if (timeRecord == null) {
            _registry.serverLog.logError(lineItem, -6,
                    String.format(Locale.ENGLISH, "Got item fetch error, but can't find attempt event. %s, code %d, message: %s", lineItem.toString(), error, description));
            return;
        }

        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.AttemptError)
                .withAttemptLatencyMs(timeRecord.getAttemptLatency())
                .withError(error, description)
                .build(_registry.serverLog));
    }

    @Override
    public void onItemExpired(LineItem lineItem) {
        final TimeRecord timeRecord = recordExpired(lineItem.getId());
        removeTimeRecord(lineItem.getId());
        if (timeRecord == null) {
            _registry.serverLog.logError(lineItem, -6,
                    String.format("Got item expired, but can't find attempt event. %s", lineItem.toString()));
            return;
        }

        // Passes expiry minus fill as the idle time; withIdleTime turns 0 into 1.
        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.AttemptExpired)
                .withIdleTime(timeRecord.getExpiredTimeout())
                .build(_registry.serverLog));
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        final TimeRecord timeRecord = recordAttemptFinished(lineItem.getId());
        removeTimeRecord(lineItem.getId());

        if (timeRecord == null) {
            _registry.serverLog.logError(lineItem, -6,
                    String.format("Got item nofill, but can't find attempt event. %s", lineItem.toString()));
            return;
        }

        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.AttemptNotFilled)
                .withAttemptLatencyMs(timeRecord.getAttemptLatency())
                .build(_registry.serverLog));
    }

    @Override
    public void onItemReady(LineItem lineItem) {
        // Unlike the other attempt outcomes, the record is kept here, because onShowRequested
        // measures idle time from this fill stamp.
        final TimeRecord timeRecord = recordAttemptFinished(lineItem.getId());
        if (timeRecord == null) {
            _registry.serverLog.logError(lineItem, -6,
                    String.format("Got item fetch ready, but can't find attempt event. %s", lineItem.toString()));
            return;
        }

        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.AttemptFilled)
                .withAttemptLatencyMs(timeRecord.getAttemptLatency())
                .build(_registry.serverLog));
    }

    @Override
    public void onRewarded(LineItem lineItem) {
        // The record stays until dismissal. onDismissed then removes it and, because wasRewarded
        // is set, emits nothing more.
        final TimeRecord timeRecord = recordRewarded(lineItem.getId());
        if (timeRecord == null) {
            _registry.serverLog.logError(lineItem, -6,
                    String.format("Got item rewarded event, but can't find start show event. %s", lineItem.toString()));
            return;
        }

        // Rewarded ads get RewardedCompleted before ImpFinished. Other ad types get only
        // ImpFinished.
        if (lineItem.getAdType() == AdType.Rewarded) {
            _reporter.add(reportBuilder(lineItem)
                    .withStatus(LineItemReport.Status.RewardedCompleted)
                    .withImpressionDurationMs(timeRecord.getShowDuration())
                    .build(_registry.serverLog));
        }

        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.ImpFinished)
                .withImpressionDurationMs(timeRecord.getShowDuration())
                .build(_registry.serverLog));
    }

    @Override
    public void onShowFailed(LineItem lineItem, int error, String description) {
        // The duration runs from the show request to the failure. With no show stamp, the original
        // code and description are logged instead of -6.
        final TimeRecord timeRecord = recordShowFinished(lineItem.getId());
        removeTimeRecord(lineItem.getId());
        if (timeRecord == null) {
            _registry.serverLog.logError(lineItem, error, description);
            return;
        }

        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.ImpError)
                .withError(error, description)
                .withImpressionDurationMs(timeRecord.getShowDuration())
                .build(_registry.serverLog));
    }

    @Override
    public void onShowRequested(LineItem lineItem) {
        // A show requested in the same millisecond as the fill gives an idle time of 0, which
        // withIdleTime reports as 1. A missing fill gives -1, which check() logs.
        final TimeRecord timeRecord = recordShowStarted(lineItem.getId());
        _reporter.add(reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.ImpStarted)
                .withIdleTime(timeRecord.getIdleTime())
                .build(_registry.serverLog));
    }
}
