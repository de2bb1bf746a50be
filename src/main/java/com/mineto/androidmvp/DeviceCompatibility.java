/*
 * Runs three device checks (notification permission, background restriction and WebView
 * availability) and bundles them in a Report whose failure counts drive a one-line summary. Each
 * check runs its platform calls through safeCheck, so a RuntimeException turns into a fixed
 * result: passed for notifications and background, failed for WebView. Every check is created with
 * liveRisk set, so any failure raises both warningCount and liveRiskCount.
 */
package com.mineto.androidmvp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

final class DeviceCompatibility {
    /**
     * Stable keys callers can use to pick out a check, independent of the displayed title.
     */
    static final String NOTIFICATIONS = "notifications";
    static final String BACKGROUND = "background";
    static final String WEBVIEW = "webview";

    static final class Check {
        final String key;
        final String title;
        final boolean passed;
        final String detail;
        /**
         * Marks a check whose failure counts toward liveRiskCount as well as warningCount.
         */
        final boolean liveRisk;

        Check(String key, String title, boolean passed, String detail, boolean liveRisk) {
            this.key = key;
            this.title = title;
            this.passed = passed;
            this.detail = detail;
            this.liveRisk = liveRisk;
        }
    }

    static final class Report {
        final List<Check> checks;
        final int warningCount;
        final int liveRiskCount;

        Report(List<Check> checks) {
            // Copies the caller's list before wrapping it, so later changes to that list don't
            // show in the report.
            this.checks = Collections.unmodifiableList(new ArrayList<>(checks));
            int warnings = 0;
            int liveRisks = 0;
            for (Check check : checks) {
                if (!check.passed) {
                    warnings++;
                }
                // A failed live-risk check is also a warning, so liveRiskCount never exceeds
                // warningCount.
                if (!check.passed && check.liveRisk) {
                    liveRisks++;
                }
            }
            this.warningCount = warnings;
            this.liveRiskCount = liveRisks;
        }

        boolean hasWarnings() {
            return warningCount > 0;
        }

        boolean hasLiveWarnings() {
            return liveRiskCount > 0;
        }

        /**
         * Live-risk failures take priority in the text, then plain warnings, else the all-clear
         * message; e.g. one failed check yields the count 1 with the first message.
         */
        String summary() {
            if (liveRiskCount > 0) {
                return liveRiskCount + " 项需要检查";
            }
            if (warningCount > 0) {
                return warningCount + " 项可优化";
            }
            return "运行环境正常";
        }
    }

    private DeviceCompatibility() {
    }

    static Report inspect(Context context) {
        List<Check> checks = new ArrayList<>();
        // Checks are added in a fixed order, which is the order of Report.checks.
        checks.add(checkNotifications(context));
        checks.add(checkBackgroundRestriction(context));
        checks.add(new Check(
                WEBVIEW,
                "弹幕运行组件",
                safeCheck(false, () -> WebView.getCurrentWebViewPackage() != null),
                "系统 WebView 不可用，请更新 Android System WebView",
                true
        ));
        return new Report(checks);
    }

    private static Check checkNotifications(Context context) {
        boolean passed = safeCheck(true, () -> {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager is treated as enabled, so only an explicit opt-out
            // fails.
            boolean enabled = manager == null || manager.areNotificationsEnabled();
            // From Android 13 (TIRAMISU) the POST_NOTIFICATIONS runtime permission must also be
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                enabled = enabled && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
            }
            return enabled;
        });
        return new Check(
                NOTIFICATIONS,
                "运行通知",
                passed,
                "允许通知后更容易确认直播助手仍在运行",
                true
        );
    }

    private static Check checkBackgroundRestriction(Context context) {
        boolean passed = safeCheck(true, () -> {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // isBackgroundRestricted exists only from API 28 (P), so older releases and a missing
            // manager both count as passed.
            return manager == null
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                    || !manager.isBackgroundRestricted();
        });
        return new Check(
                BACKGROUND,
                "后台运行",
                passed,
                "当前系统限制了后台运行，请在应用信息中取消限制",
                true
        );
    }

    /**
     * Only RuntimeException is caught; Errors still propagate to the caller.
     */
    private static boolean safeCheck(boolean fallback, BooleanSupplier supplier) {
        try {
            return supplier.getAsBoolean();
        } catch (RuntimeException exception) {
            return fallback;
        }
    }
}
