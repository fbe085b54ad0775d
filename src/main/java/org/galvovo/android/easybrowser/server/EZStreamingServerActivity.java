/*
 * Screen opened from the service notification that shows the current stream URL and a button that
 * stops the proxy server. It reads the stream object once in onCreate and sets the button's text
 * and enabled state from EZProxyService.isOnline.
 */
package org.galvovo.android.easybrowser.server;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvonia.ui.Field;

import org.galvovo.android.easybrowser.R;

public class EZStreamingServerActivity extends AppCompatActivity {
    StreamObject streamObject;
    Field<TextView> lasturl = new Field<TextView>(R.id.ezserver_lasturl);
    Field<Button> button = new Field<Button>(R.id.ezserver_startstop);
    Handler handler = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ezstreaming_server);
        lasturl.setContext(this);
        button.setContext(this);
        streamObject = EZProxyService.getStreamObject();
        updateUI();
        handler = new Handler();
    }

    private void updateUI() {
        // With no stream object, the views keep their layout defaults.
        if(streamObject!=null){
            lasturl.getView().setText(streamObject.url);
            if(EZProxyService.isOnline()){
                button.getView().setEnabled(true);
                button.getView().setText("Stop Server");
            } else {
                button.getView().setText("Server Stopped");
                button.getView().setEnabled(false);
            }
        }
    }

    /**
     * The stop runs asynchronously in the service, so the UI is refreshed after 500 ms rather than
     * at once; a slower stop may still show the server as running.
     */
    public void onStartTopClick(View v) {
        EZProxyService.shutdownServer(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, 500);
    }
}
