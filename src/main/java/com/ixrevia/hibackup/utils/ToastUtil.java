package com.ixrevia.hibackup.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows toasts at screen centre. init must run first, because the resource-id overloads read
 * context outside any try block.
 */
public class ToastUtil {
    /**
     * This is the shared Toast reused by every showToast overload. The showCenterToast methods
     * build their own and bypass it.
     */
    private static Toast sToast;
    private static Context context;
    private static boolean isJumpWhenMore;
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    private ToastUtil() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * When isJumpWhenMore is true, each new message cancels the one on screen. The application
     * context is kept, so no Activity is retained.
     */
    public static void init(Context context, boolean isJumpWhenMore){
        ToastUtil.isJumpWhenMore = isJumpWhenMore;
        ToastUtil.context = context.getApplicationContext();
    }

    /**
     * Show the toast for a short period of time at thread safe
     *
     * @param  content   The content of toast.
     */
    public static void showShortToastSafe(final CharSequence content) {
        // Posting to the main looper lets the Safe variants be called from any thread.
        sHandler.post(() -> {
            showToast(content, Toast.LENGTH_SHORT);
        });
    }

    /**
     * Show the toast for a short period of time at thread safe
     *
     * @param  strResId   The ID of content for toast.
     */
    public static void showShortToastSafe(final int strResId) {
        sHandler.post(() -> {
            showToast(strResId, Toast.LENGTH_SHORT);
        });
    }

    /**
     * Show the toast for a short period of time at thread safe
     *
     * @param strResId   The ID of content for toast.
     * @param args       The args.
     */
    public static void showShortToastSafe(final int strResId,
                                          final Object... args) {
        sHandler.post(() -> {
            showToast(strResId, Toast.LENGTH_SHORT, args);
        });
    }

    /**
     * Show the toast for a short period of time at thread safe
     *
     * @param format The format of content for toast.
     * @param args   The args.
     */
    public static void showShortToastSafe(final String format,
                                          final Object... args) {
        sHandler.post(() -> {
            showToast(format, Toast.LENGTH_SHORT, args);
        });
    }

    /**
     * Show the toast for a long period of time at thread safe
     *
     * @param content The content of toast.
     */
    public static void showLongToastSafe(final CharSequence content) {
        sHandler.post(() -> {
            showToast(content, Toast.LENGTH_LONG);
        });
    }

    /**
     * Show the toast for a long period of time at thread safe
     *
     * @param strResId The ID of content for toast.
     */
    public static void showLongToastSafe(final int strResId) {
        sHandler.post(() -> {
            showToast(strResId, Toast.LENGTH_LONG);
        });

    }

    /**
     * Show the toast for a long period of time at thread safe
     *
     * @param strResId The ID of content for toast.
     * @param args     The args.
     */
    public static void showLongToastSafe(final int strResId,
                                         final Object... args) {
        sHandler.post(() -> {
            showToast(strResId, Toast.LENGTH_LONG, args);
        });
    }

    /**
     * Show the toast for a long period of time at thread safe
     *
     * @param format The format of content for toast.
     * @param args   The args.
     */
    public static void showLongToastSafe(final String format,
                                         final Object... args) {
        sHandler.post(() -> {
            showToast(format, Toast.LENGTH_LONG, args);
        });
    }

    /**
     * Show the toast for a short period of time
     *
     * @param  content The content of toast.
     */
    public static void showShortToast(final CharSequence content) {
        // The non-Safe variants run on the calling thread, so they must be called on the main
        // thread.
        showToast(content, Toast.LENGTH_SHORT);
    }

    /**
     * This uses showCenterToast, so neither cancelToast nor isJumpWhenMore affects the delayed
     * toast. The delay counts from this call.
     */
    public static void showShortToastDelay(final CharSequence content,long delayMillis) {
        sHandler.postDelayed(()->{
            showCenterToast(content);
        },delayMillis);
    }

    /**
     * Show the toast for a short period of time
     *
     * @param strResId The ID of content for toast.
     */
    public static void showShortToast(final int strResId) {
        showToast(strResId, Toast.LENGTH_SHORT);
    }

    /**
     * Show the toast for a short period of time
     *
     * @param strResId The ID of content for toast.
     * @param args     The args.
     */
    public static void showShortToast(final int strResId, final Object... args) {
        showToast(strResId, Toast.LENGTH_SHORT, args);
    }

    /**
     * Show the toast for a short period of time
     *
     * @param format The format of content for toast.
     * @param args   The args.
     */
    public static void showShortToast(final String format, final Object... args) {
        showToast(format, Toast.LENGTH_SHORT, args);
    }

    /**
     * Show the toast for a long period of time
     *
     * @param  content The content of toast.
     */
    public static void showLongToast(final CharSequence content) {
        showToast(content, Toast.LENGTH_LONG);
    }

    /**
     * Show the toast for a long period of time
     *
     * @param strResId The ID of content for toast.
     */
    public static void showLongToast(final int strResId) {
        showToast(strResId, Toast.LENGTH_LONG);
    }

    /**
     * Show the toast for a long period of time
     *
     * @param strResId The ID of content for toast.
     * @param args     The args.
     */
    public static void showLongToast(final int strResId, final Object... args) {
        showToast(strResId, Toast.LENGTH_LONG, args);
    }

    /**
     * Show the toast for a long period of time
     *
     * @param  format The format of content for toast.
     * @param  args   The args.
     */
    public static void showLongToast(final String format, final Object... args) {
        showToast(format, Toast.LENGTH_LONG, args);
    }

    /**
     * Show the toast
     *
     * @param strResId The ID of content for toast.
     * @param duration How long to display the message.
     */
    private static void showToast(final int strResId, final int duration) {
        showToast(context.getResources().getText(strResId).toString(), duration);
    }

    /**
     * Show the toast
     *
     * @param strResId The ID of content for toast.
     * @param duration How long to display the message.
     */
    private static void showToast(final int strResId, final int duration,
                                  final Object... args) {
        showToast(String.format(context.getResources().getString(strResId), args), duration);
    }

    /**
     * Show the toast
     *
     * @param format   The format of content for toast.
     * @param duration How long to display the message.
     */
    private static void showToast(final String format, final int duration,
                                  final Object... args) {
        // format goes through String.format even when args is empty, so a literal percent sign
        // must be written as %%.
        showToast(String.format(format, args), duration);
    }

    /**
     * Show the toast
     *
     * @param content The content of toast.
     * @param duration How long to display the message.
     */
    private static void showToast(final CharSequence content, final int duration) {
        // With isJumpWhenMore, sToast is always null after the cancel, so a new Toast is built.
        // Otherwise the existing one is updated in place.
        try {
            if (isJumpWhenMore) {
                cancelToast();
            }
            if (sToast == null) {
                sToast = Toast.makeText(context, content, duration);
                sToast.setText(content);
            } else {
                sToast.setText(content);
                sToast.setDuration(duration);
            }
            sToast.setGravity(Gravity.CENTER, 0, 0);
            sToast.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Clearing the reference makes the next showToast build a fresh Toast.
     */
    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

    public static void showCenterToast(int strResId) {
        Toast toast = Toast.makeText(context,
                context.getString(strResId),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showCenterToast(CharSequence str) {
        Toast toast = Toast.makeText(context,
                str,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
