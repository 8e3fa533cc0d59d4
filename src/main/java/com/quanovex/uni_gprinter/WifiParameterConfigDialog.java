/*
 * Dialog that reads the network printer's address from two text fields. It keeps the address text
 * as typed and leaves any number parsing to the handler that receives the message. It closes only
 * after a message with both values has been sent.
 */
package com.quanovex.uni_gprinter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the network printer's IP and port and sends them to the handler as message 9
 * (data Ip, Port).
 */
public class WifiParameterConfigDialog extends Dialog {
    /**
     * The owner supplies this handler, and its thread is where the message is delivered.
     */
    private final Handler handler;

    public WifiParameterConfigDialog(Activity activity, Handler handler) {
        super(activity);
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_wifi_config);
        setContentView(R.layout.dialog_wifi_config);
        final EditText ip = findViewById(R.id.ip);
        final EditText port = findViewById(R.id.port);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ipText = ip.getText().toString().trim();
                String portText = port.getText().toString().trim();
                // Each field is trimmed first, so input of only spaces counts as empty. In that
                // case only a toast appears and the dialog stays open for another try, as
                // connectIpAsksInDialogThenConnects checks.
                if (TextUtils.isEmpty(ipText) || TextUtils.isEmpty(portText)) {
                    Utils.toast(getContext(), getContext().getString(R.string.str_input_ip_port));
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("Ip", ipText);
                bundle.putString("Port", portText);
                // obtainMessage binds the message to this handler, so sendToTarget needs no
                // further target. The port is sent as text, for example "9100", not as a number.
                Message msg = handler.obtainMessage(9);
                msg.setData(bundle);
                msg.sendToTarget();
                // The dialog is dismissed only after the message is queued, so an empty input
                // never closes it.
                dismiss();
            }
        });
    }
}
