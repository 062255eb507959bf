/*
 * Shows the device-binding step as a single screen whose title, text, animation and buttons follow
 * a BindState that the host sets through setState. Button clicks go out through a
 * BindFragmentListener. A successful bind request moves the screen to WAIT_BIND_RSP, which arms a
 * 10-second timeout on a Handler created in onCreateView. The timeout acts only while
 * bWaitBindConfirm is still true; it then shows failure and notifies the listener. BIND_SUCCESS
 * schedules bindDone 3 seconds later, onPause cancels both posted tasks, and onResume posts the
 * done task again if bindDone has not run yet.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import pl.droidsonroids.gif.GifImageView;

public class BindFragment extends Fragment {
    /**
     * updateLayout draws every state. WAIT_BIND_RSP only changes texts, image and button, so
     * visibilities stay as the previous state left them.
     */
    public enum BindState {
        CONNECTING, WAIT_BIND_REQ, WAIT_BIND_RSP, WAIT_BIND_CONFIRM, BIND_FAIL, BIND_SUCCESS
    }

    /**
     * Milliseconds from entering WAIT_BIND_RSP until DialogTimeoutRunnable may show failure, i.e.
     * 10 s.
     */
    private final static int DIALOG_TIMEOUT_TIMER = 10000;
    /**
     * Milliseconds the success screen stays up before bindDone is called, i.e. 3 s.
     */
    private final static int DIALOG_DONE_TIME = 3000;
    private BindState mStatus;
    private View mBindDialog;
    private TextView mBindInfoText;
    private TextView mBindInfoTitle;
    private Button mBindButton, mBindCancel;
    private Handler mHandler;
    private GifImageView mGifImg;
    /**
     * bPause stops updateLayout from posting the done task while paused. bShowBindDone stays true
     * from BIND_SUCCESS until BindDoneRunnable runs, so a pause in between still gets bindDone on
     * resume.
     */
    private boolean bPause, bShowBindDone;
    /**
     * Set true only after sendBindRequest succeeds. It is cleared by most states, by pause,
     * destroyView, timeout and done, and the timeout runnable acts only while it is true.
     */
    private boolean bWaitBindConfirm;
    private View mBindGroup,mBindCancelGroup;

    /**
     * Implemented by the host. isDeviceReadySendCommand is checked before sendBindRequest, and a
     * false result from sendBindRequest shows an error dialog.
     */
    public interface BindFragmentListener {
        boolean isDeviceReadySendCommand();
        boolean sendBindRequest();
        void cancelBind();
        void bindDone();
        void dialogTimeoutNotify();
    }

    private BindFragmentListener bindListener;


    /**
     * Clears both flags before calling bindDone, so any later run of this task finds bShowBindDone
     * false and does nothing.
     */
    private Runnable BindDoneRunnable = new Runnable() {
        @Override
        public void run() {
            if (bShowBindDone == true) {
                bShowBindDone = false;
                bWaitBindConfirm = false;
                if (bindListener != null) {
                    bindListener.bindDone();
                }
            }
        }
    };

    /**
     * Lets the host poll the wait flag, for example to decide whether a bind response is still
     * expected.
     */
    synchronized public boolean isWaitBindConfirm() {
        return bWaitBindConfirm;
    }

    /**
     * Runs 10 s after WAIT_BIND_RSP unless removed first. It shows the BIND_FAIL texts and image
     * with CENTER scaling and re-enables the bind button, but leaves mStatus and group
     * visibilities unchanged.
     */
    private Runnable DialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (bWaitBindConfirm == true) {
                bWaitBindConfirm =false;
                mBindInfoTitle.setText(R.string.bind_fail);
                mBindInfoText.setText(R.string.press_the_bind_button_to_start);
                mGifImg.setImageResource(R.drawable.disconnect);
                mGifImg.setScaleType(ImageView.ScaleType.CENTER);
                mBindButton.setEnabled(true);
                if (bindListener != null) {
                    bindListener.dialogTimeoutNotify();
                }
            }
        }
    };

    /**
     * Touches views, so it must run on the UI thread after onCreateView, and mStatus must be
     * non-null for the switch. Every caller checks one or both of these or runs after they hold.
     */
    synchronized private void updateLayout() {
        switch (mStatus) {
            case CONNECTING:
                 //Status Connecting
                bWaitBindConfirm = false;
                // Entering any state other than WAIT_BIND_RSP drops a pending timeout, so failure
                // is never shown over a newer state.
                mHandler.removeCallbacks(DialogTimeoutRunnable);
                mBindInfoTitle.setText(R.string.connecting);
                mBindInfoText.setText(R.string.please_wait);
                mBindInfoTitle.setVisibility(View.VISIBLE);
                mBindInfoText.setVisibility(View.VISIBLE);
                mGifImg.setImageResource(R.drawable.closer);
                mGifImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mBindButton.setEnabled(false);
                mBindGroup.setVisibility(View.VISIBLE);
                mBindCancelGroup.setVisibility(View.VISIBLE);
                break;

            case WAIT_BIND_REQ:
                //Status Wait Bind Request
                bWaitBindConfirm = false;
                mHandler.removeCallbacks(DialogTimeoutRunnable);
                mBindInfoTitle.setText(R.string.press_the_bind_button_to_start);
                mBindInfoTitle.setVisibility(View.VISIBLE);
                mBindInfoText.setVisibility(View.GONE);
                mGifImg.setImageResource(R.drawable.closer);
                mGifImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mBindButton.setEnabled(true);
                mBindGroup.setVisibility(View.VISIBLE);
                mBindCancelGroup.setVisibility(View.VISIBLE);
                break;

            case WAIT_BIND_RSP:
                //Status Wait Request response from controller
                mBindInfoTitle.setText(R.string.sending);
                mGifImg.setImageResource(R.drawable.closer);
                mGifImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mBindInfoText.setText(R.string.please_wait);
                mBindButton.setEnabled(false);
                mHandler.removeCallbacks(DialogTimeoutRunnable);
                // The remove before the post keeps at most one timeout pending; entering
                // WAIT_BIND_RSP again restarts the full 10 s.
                mHandler.postDelayed(DialogTimeoutRunnable, DIALOG_TIMEOUT_TIMER);
                break;

            case WAIT_BIND_CONFIRM:
                //Status Wait bind confirm from user on controller
                mHandler.removeCallbacks(DialogTimeoutRunnable);
                mBindInfoTitle.setText(R.string.long_press_the_bind_button_on_device);
                mBindInfoTitle.setVisibility(View.VISIBLE);
                mBindInfoText.setVisibility(View.GONE);
                mGifImg.setImageResource(R.drawable.pair);
                mGifImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mBindButton.setEnabled(false);
                mBindGroup.setVisibility(View.VISIBLE);
                mBindCancelGroup.setVisibility(View.VISIBLE);
                break;

            case BIND_FAIL:
                //Bind fail
                bWaitBindConfirm = false;
                mHandler.removeCallbacks(DialogTimeoutRunnable);
                mBindInfoTitle.setText(R.string.bind_fail);
                mBindInfoText.setText(R.string.press_the_bind_button_to_start);
                mBindInfoTitle.setVisibility(View.VISIBLE);
                mBindInfoText.setVisibility(View.VISIBLE);
                mGifImg.setImageResource(R.drawable.disconnect);
                mGifImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mBindButton.setEnabled(true);
                mBindGroup.setVisibility(View.VISIBLE);
                mBindCancelGroup.setVisibility(View.VISIBLE);
                break;

            case BIND_SUCCESS:
                //Bind success
                bWaitBindConfirm = false;
                mHandler.removeCallbacks(DialogTimeoutRunnable);
                // Set before the post so that onPause, which removes the post, leaves a marker for
                // onResume to reschedule bindDone.
                bShowBindDone = true;
                mBindInfoTitle.setText(R.string.bind_success);
                mBindInfoTitle.setVisibility(View.VISIBLE);
                mBindInfoText.setVisibility(View.GONE);
                mGifImg.setImageResource(R.drawable.successed);
                mGifImg.setScaleType(ImageView.ScaleType.CENTER);
                // Hiding both groups keeps bind and cancel from being pressed during the 3 s
                // success display.
                mBindGroup.setVisibility(View.GONE);
                mBindCancelGroup.setVisibility(View.GONE);
                // While paused, no bindDone is scheduled; onResume posts it instead.
                if (bPause == false)
                    mHandler.postDelayed(BindDoneRunnable, DIALOG_DONE_TIME);
                break;

            default:
                break;
        }
    }

    /**
     * Called from any thread; clicks and runnables read bindListener without the lock and skip
     * their calls when it is null.
     */
    synchronized public void setListener(BindFragmentListener listener) {
        bindListener = listener;
    }

    synchronized public void removeListener() {
        bindListener = null;
    }

    /**
     * mStatus is written on the caller's thread, and the layout is redrawn on the UI thread. If
     * two calls happen quickly, both redraws may show the later state. Before onCreateView has
     * made the views, only mStatus is kept, and onCreateView draws it.
     */
    public void setState(Activity activity, BindState state) {
        mStatus = state;
        // Views may only change on the UI thread. If the view was never created, the stored
        // mStatus is drawn later by onCreateView.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBindDialog != null)
                    updateLayout();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // A timeout that fires after the view is gone would write into detached widgets.
        mHandler.removeCallbacks(DialogTimeoutRunnable);
        bWaitBindConfirm = false;
        super.onDestroyView();
    }

    /**
     * Reposts a bindDone that onPause cancelled. Example: success at t=0 s, pause at 1 s, resume
     * at 10 s gives bindDone at 13 s.
     */
    @Override
    public void onResume() {
        bPause = false;
        if (bShowBindDone)
            mHandler.postDelayed(BindDoneRunnable, DIALOG_DONE_TIME);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Both tasks are removed. The timeout is not re-armed on resume, and the cleared flag
        // would make it do nothing anyway.
        bPause = true;
        bWaitBindConfirm = false;
        mHandler.removeCallbacks(DialogTimeoutRunnable);
        mHandler.removeCallbacks(BindDoneRunnable);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        mBindDialog = inflater.inflate(R.layout.bind_fragment, container, false);
        // onCreateView runs on the main thread, so this handler's posted runnables run where views
        // can be changed.
        mHandler = new Handler(Looper.myLooper());
        mGifImg = mBindDialog.findViewById(R.id.bind_guide);
        mBindInfoText = mBindDialog.findViewById(R.id.bind_dialog_text);
        mBindInfoTitle = mBindDialog.findViewById(R.id.bind_dialog_title);
        mBindCancel = mBindDialog.findViewById(R.id.cancel_button);
        mBindButton = mBindDialog.findViewById(R.id.bind_button);
        mBindGroup = mBindDialog.findViewById(R.id.bind_group);
        mBindCancelGroup = mBindDialog.findViewById(R.id.cancel_group);

        // Stays disabled until a state that enables it (WAIT_BIND_REQ or BIND_FAIL) is drawn.
        mBindButton.setEnabled(false);

        mBindCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bindListener != null) {
                    bindListener.cancelBind();
                }
            }
        });

        mBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BindFragmentListener listener;

                // Reading the field once means the null check and the calls use the same listener
                // even if removeListener runs in between.
                listener = bindListener;
                if (listener == null) return;

                // When the device is not ready the click does nothing and shows no message.
                if (listener.isDeviceReadySendCommand() == true) {
                    boolean ret = listener.sendBindRequest();
                    if (ret == true) {
                        // Set before updateLayout so the timeout posted for WAIT_BIND_RSP will act
                        // when it fires.
                        bWaitBindConfirm = true;
                        mStatus = BindState.WAIT_BIND_RSP;
                        updateLayout();
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.bind_device_failed)
                                .setPositiveButton(R.string.ok, null)
                                .create();
                        dialog.show();
                    }
                }
            }
        });
        // Draws a state that arrived before the views existed. With none, the inflated defaults
        // stay, with the bind button disabled.
        if (mStatus != null)
            updateLayout();
        return mBindDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
