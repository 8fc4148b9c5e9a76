/*
 * Preference row that inflates the preference_confirm layout and forwards taps on its OK and
 * cancel buttons to the listener given to setListener. The listener field is read only when a
 * button is tapped, so setListener works whether it is called before or after onCreateView builds
 * the view.
 */
package com.zalreria.antterminalUI.Preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalreria.antterminal.R;

public class ConfirmPreference extends Preference {

    private ConfirmPreferenceListener mListener;

    public ConfirmPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        setLayoutResource(R.layout.preference_confirm);
    }

    public interface ConfirmPreferenceListener{
        void onOkClick();
        void onCancelClick();
    }

    public void setListener(ConfirmPreferenceListener listener){
        this.mListener = listener;
    }

    @Override
    protected View onCreateView(ViewGroup parent){
        View v = super.onCreateView(parent);
        Button okButton = (Button)v.findViewById(R.id.bt_ok);
        Button cancelButton = (Button)v.findViewById(R.id.bt_cancel);
        // If the layout lacks either button, neither button gets a click handler and the row shows
        // with no actions.
        if (okButton != null && cancelButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener set, the tap is ignored.
                    if (mListener != null)
                        mListener.onOkClick();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null)
                        mListener.onCancelClick();
                }
            });
        }
        return v;
    }
}
