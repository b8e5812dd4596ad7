/*
 * Turns telephony broadcasts into calls on one CallStateListener. register stores the listener (a
 * null argument keeps the previous one) and subscribes the receiver to the outgoing-call and
 * phone-state broadcasts. An outgoing-call broadcast goes straight to onCallOUT. A phone-state
 * broadcast attaches the inner PhoneStateListener to the TelephonyManager, which then reports
 * idle, ringing and off-hook. unregister removes both and nulls the receiver, so later register
 * and unregister calls do nothing.
 */
package com.ixrevia.hibackup.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class HSPhoneStateListener{

    private Context mContext;
    /**
     * Set only after the first phone-state broadcast; unregister uses it and tm to detach the
     * call-state listener.
     */
    private  PhoneStateListener mListener;
    private  TelephonyManager tm;
    private PhoneStateReceiver receiver;
    private  CallStateListener mCallStateListener;

    public HSPhoneStateListener(Context c) {
        this.mContext = c;
        receiver = new PhoneStateReceiver();
    }
    public void register(CallStateListener listener) {
        if (listener != null) {
            mCallStateListener = listener;
        }
        if(receiver!= null){
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.NEW_OUTGOING_CALL");// 去电广播
            filter.addAction("android.intent.action.PHONE_STATE");
            mContext.registerReceiver(receiver,filter);

        }
    }
    public void unregister(){
        if (receiver != null){
            mContext.unregisterReceiver(receiver);
            if (tm != null){
                // LISTEN_NONE detaches the listener, so no call-state callbacks arrive after
                // unregister.
                tm.listen(mListener,PhoneStateListener.LISTEN_NONE);
                mListener = null;
                tm = null;
            }
            receiver = null;
        }
    }

    public class PhoneStateReceiver extends BroadcastReceiver {
        /**
         * One listener instance per receiver, so repeated phone-state broadcasts subscribe the
         * same object again rather than a new one.
         */
        public PhoneStateListener listener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state,String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.e("cym","挂断 "  );
                        if (mCallStateListener != null){
                            mCallStateListener.onCallIDLE();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.e("cym","响铃 "  );
                        if (mCallStateListener!= null){
                            mCallStateListener.onCallRING();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.e("cym","接听 "  );
                        if (mCallStateListener != null){
                            mCallStateListener.onCallOFFHOOK();
                        }
                        break;
                }
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("action"+action);
            if(action.equals("android.intent.action.NEW_OUTGOING_CALL")){
                Log.e("cym","去电");
                if (mCallStateListener != null){
                    mCallStateListener.onCallOUT();
                }
            }else{
                mListener = listener;
                tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * onCallOUT comes from the outgoing-call broadcast; the other three come from the
     * TelephonyManager call-state listener.
     */
    public interface CallStateListener {
        /**
         * This method will be called when is on the phone
         */
        void onCallOFFHOOK();

        /**
         * This method will be called when the phone is ringing
         */
        void onCallRING();

        /**
         * This method will be called when the phone is idle
         */
        void onCallIDLE();

        void onCallOUT();
    }
}
