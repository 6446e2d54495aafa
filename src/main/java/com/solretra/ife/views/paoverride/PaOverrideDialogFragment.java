/*
 * Shows a non-cancelable dialog while a background thread polls the playback PA state, then tells
 * a PlaybackControl.ActivityListener that polling has ended. newInstance sets the fragment manager
 * and callback that startPaCheck needs to show the dialog and start the thread. The thread posts
 * message 1 to the handler, which sets finished and calls onInactive; finished stays true until
 * clearFinished. stopPaCheck or a dismissal interrupts the thread.
 */
package com.solretra.ife.views.paoverride;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.solretra.core.playback.PlaybackControl;
import com.solretra.core.playback.PlaybackFactory;
import com.solretra.ife.R;

public class PaOverrideDialogFragment extends DialogFragment {
    public static final String TAG = "a";

    private FragmentManager fragmentManager;
    private PaCheckThread checkThread;
    private PlaybackControl.ActivityListener callback;
    /**
     * Set by the handler when the thread reports completion, and reset only by clearFinished.
     */
    private boolean finished = false;
    private boolean checking = false;
    /**
     * Built without an explicit Looper, so messages are handled on the looper of the thread that
     * creates the fragment.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==1){
                finished = true;
                callback.onInactive();
            }
            return false;
        }
    });


    public static PaOverrideDialogFragment newInstance(FragmentManager _fragmentManager, PlaybackControl.ActivityListener _callback){
        PaOverrideDialogFragment pap = new PaOverrideDialogFragment();
        pap.configure(_fragmentManager, _callback);
        // Both the fragment and the dialog built in onCreateDialog are non-cancelable, so back
        // presses and outside touches do not dismiss it.
        pap.setCancelable(false);
        return pap;
    }

    private void configure(FragmentManager _fragmentManager, PlaybackControl.ActivityListener _callback){
        fragmentManager=_fragmentManager;
        callback=_callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.pa_override_title)
        .setMessage(R.string.pa_override_subtitle)
        .setCancelable(false);

        return builder.create();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        stopThread();
    }

    public void startPaCheck(){
        checking=true;
        show(fragmentManager, TAG);
        checkThread = new PaCheckThread(handler);
        checkThread.start();
    }

    public void stopPaCheck(){
        checking=false;
        // Removes the shown dialog by its tag, and commitAllowingStateLoss lets this run even
        // after the activity state has been saved.
        Fragment prev = fragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            fragmentManager.beginTransaction().remove(prev).commitAllowingStateLoss();
        }
        stopThread();
    }

    public boolean isChecking(){
        return checking;
    }

    public boolean isPaCheckFinished(){
        return finished;
    }

    public void clearFinished(){
        finished=false;
    }

    private void stopThread(){
        // Only a thread that is still running is interrupted and cleared; a finished thread's
        // reference is kept.
        if(checkThread!=null&&checkThread.isAlive()){
            checkThread.interrupt();
            checkThread = null;
        }
    }

    private static class PaCheckThread extends Thread {

        Handler handler;

        PaCheckThread(Handler _handler){
            handler = _handler;
        }

        @Override
        public void run() {
            final long initialTime = System.currentTimeMillis();
            PlaybackControl playback = PlaybackFactory.create();
            try {
                // poll the PA state every 3 seconds, for at most 5 minutes
                while (System.currentTimeMillis() - initialTime < 300000L) {
                    Log.d(PaOverrideDialogFragment.TAG, "PA check loop time: " + (System.currentTimeMillis() - initialTime) + " STATE: " + playback.getState());
                    if (playback.getState() == PlaybackControl.PaState.PA_OFF || playback.getState() == PlaybackControl.PaState.PA_UNAVAILABLE) {
                        break;
                    }
                    Thread.sleep(3000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reached on every exit from the loop (PA off or unavailable, the five-minute limit,
            // or an interruption), so the callback runs in each case.
            handler.sendMessage(handler.obtainMessage(1));
        }
    }
}
