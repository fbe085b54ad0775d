/*
 * Runs an embedded TJWS HTTP server inside an Android service so that local clients can fetch one
 * remote stream through it. Static helpers send START or STOP intents to the service. On START,
 * onStartCommand stores the intent's StreamObject in static state and, if no server exists yet,
 * launches one on a background thread and posts a notification. The servlets read that shared
 * object on each request and count themselves in workers. STOP signals the server, clears the
 * static references and stops the service, while isOnline and getStreamObject expose this state to
 * the activity.
 */
package org.galvovo.android.easybrowser.server;

import Acme.Serve.Serve;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.R;

public class EZProxyService extends Service {
    public static final String ACTION_START = "org.galvovo.android.easybrowser.server.START";
    public static final String ACTION_STOP = "org.galvovo.android.easybrowser.server.STOP";
    public static final String PARAM_STREAM_OBJECT = "org.galvovo.android.easybrowser.server.STREAM_OBJECT";
    /**
     * Every notification from this class uses this one id, so each new message replaces the
     * previous one instead of stacking up.
     */
    public static final int NOTIFICATION_ID = Integer.MAX_VALUE;
    
    /**
     * Static so the running server outlives a single service instance; null means no server, which
     * is what isOnline reports and what gates startServer.
     */
    private static Serve server = null;
    private static Thread serverThread = null;
    /**
     * Holds the last object received with START, and servlets read it on each request. A new START
     * while the server runs therefore changes what the next request streams without restarting the
     * server.
     */
    private static StreamObject streamObject;
    
    /**
     * Set in onCreate and cleared in onDestroy; the servlet passes it to createNotification, which
     * only logs a warning when it is null.
     */
    public static EZProxyService instance = null;
    /**
     * Number of proxy requests in progress, raised and lowered by EZProxyServlet; it is reset to
     * zero whenever the service is created or destroyed.
     */
    static AtomicInteger workers = new AtomicInteger(0);
    
    public EZProxyService () {}
    
    @Override
    public IBinder onBind(Intent arg0) {
        // A started-only service; returning null refuses binding.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        workers.set(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        workers.set(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is only logged, and the service keeps running.
        if(intent==null) {
            Log.w("EasyBrowser", "EZProxyService: Null Intent was passed");
        } else {
            Log.i("EasyBrowser", "Got a Proxy Server Request: "+intent.getAction());
            if(ACTION_START.equals(intent.getAction())) {
               // START intents must carry extras holding the StreamObject, as startServer(Context,
               // StreamObject) builds them.
               streamObject = (StreamObject)intent.getExtras().getSerializable(PARAM_STREAM_OBJECT);
               startServer();
            } else if(ACTION_STOP.equals(intent.getAction())) {
               stopServer();
            }
        }
        
        // Not sticky: if the process is killed, the system does not recreate the service on its
        // own, so a new START is needed.
        return START_NOT_STICKY;
    }

    private void startServer() {
        // Only a START with no server builds one; later STARTs just replace streamObject.
        if(server==null) {
            startInThread(EasyBrowserApp.get().getProxyServerPort());
            createNotification();
        }
    }
    
    private void monitorShutdown() {
        Log.d("EasyBrowser", "EZProxyService: Monitoring Server for shutdown");
        // A one-minute timer checks the worker count when it finishes. With no active requests it
        // sends STOP through shutdownServer; otherwise it schedules another one-minute check.
        CountDownTimer timer = new CountDownTimer(DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                if(workers.get()<=0) {
                    shutdownServer(EZProxyService.this);
                    cancel();
                    return;
                }
                monitorShutdown();
            }
        };
        timer.start();
    }

    private void stopServer() {
        if(server!=null) {
            try {
                // Clearing both statics after the stop signal makes isOnline false and lets a
                // later START build a new server and thread.
                server.notifyStop();
                server = null;
                serverThread = null;                
                Log.d("EasyBrowser", "Server Shutdown");
                createNotification(this, "Streaming server offline");
            } catch (Throwable t) {
                Log.e("EasyBrowser", "Failed to shutdown server", t);
            }
        }
        // Runs even when no server was running, so a STOP always ends the service.
        stopSelf();                
    }
    
    private void startInThread(final int port) {
        // The thread calls start(port), which stays in serve() until the server stops and then
        // logs the shutdown.
        if(serverThread==null){
            serverThread = new Thread(){
                @Override
                public void run() {
                    EZProxyService.this.start(port);
                    Log.d("EasyBrowser", "Server Shut Down");
                }
            };
            serverThread.start();
        }
    }

    /**
     * Goes through startService, so the stop runs in onStartCommand on the main thread; any
     * failure to send it is only logged.
     */
    public static void shutdownServer(Context ctx) {
        try {
            Intent intent = new Intent(ctx, EZProxyService.class);
            intent.setAction(EZProxyService.ACTION_STOP);
            ctx.startService(intent);
        } catch (Throwable t) {
            Log.d("EasyBrowser", "Failed to call EZProzyServer shutdown");
        }
    }

    /**
     * Packs the StreamObject as a Serializable extra, which onStartCommand reads back.
     */
    public static void startServer(Context ctx, StreamObject stream) {
        Intent intent = new Intent(ctx, EZProxyService.class);
        intent.setAction(EZProxyService.ACTION_START);
        intent.putExtra(EZProxyService.PARAM_STREAM_OBJECT, stream);        
        ctx.startService(intent);            
    }
    
    public static void openAudioStreamer(Context ctx, StreamObject so) {
    }
    
    public void start(int port) {
        if(server!=null) {
            System.out.println("Already Running");
        } else {
            server = new MyServ();
            
            Properties properties = new Properties();
            properties.put("port", port);
            properties.setProperty("nohup", "nohup");
            // The properties are handed to Serve before the servlets are added and before init
            // opens the socket.
            server.arguments = properties;
            // TJWS matches servlet paths as prefixes; a "/*" suffix would be taken literally.
            server.addServlet("/m3u8", new M3U8Servlet());
            server.addServlet("/stream", new EZProxyServlet(this));
            // Stops the server and destroys its servlets if the process exits without a STOP;
            // errors are only logged. Each new server built here adds another hook.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                public void run(){
                    try {
                        server.notifyStop();
                        server.destroyAllServlets();
                    } catch (Throwable t){
                        Log.w("EasyBrowser", "Shutdown failed", t);
                    }
                }
            }));
            
            Log.i("EasyBrowser", "Starting Server on port "+port);
            try {
                // This TJWS opens its listening socket in init(), before serve().
                server.init();
            } catch (IOException e) {
                Log.e("EasyBrowser", "Failed to listen on port "+port, e);
                // Clearing server after a failed bind keeps isOnline false.
                server = null;
                return;
            }
            // Serving runs here on the thread made by startInThread until notifyStop is called.
            server.serve();
        }
    }    
    
    public static boolean isOnline() {
        return server!=null;
    }
    
    static void createNotification(Context ctx, String msg) {
        if(ctx==null){
            Log.w("EasyBrowser", "EZProxyService.createNotication(): No Context.");
        } else {
            Intent intent = new Intent(ctx, EZStreamingServerActivity.class);
            // Tapping the notification opens EZStreamingServerActivity.
            PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
    
            Notification noti = new NotificationCompat.Builder(ctx)
                .setContentTitle("EasyNews Streamer")
                .setContentText(msg)
                .setSmallIcon(R.drawable.icon)
                .setOngoing(false)
                .setContentIntent(pIntent)
                .getNotification();
            
            NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // Auto-cancel removes the notification when it is tapped, and setOngoing(false) lets
            // the user swipe it away.
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(NOTIFICATION_ID, noti); 
        }
    }
    private void createNotification() {
        // The port is read again from the app settings, not from the running server.
        createNotification(this, "Server listening on port "+EasyBrowserApp.get().getProxyServerPort());
    }
    
    /**
     * Serve subclass whose two overrides only delegate to the superclass.
     */
    class MyServ extends Serve {
        @SuppressWarnings("rawtypes")
        @Override
        public void setMappingTable(PathTreeDictionary mappingtable) {
            super.setMappingTable(mappingtable);
        }
        @Override
        public void addWarDeployer(String deployerFactory, String throttles) {
            super.addWarDeployer(deployerFactory, throttles);
        }
    }

    /**
     * Null until the first START intent arrives.
     */
    public static StreamObject getStreamObject() {
        return streamObject;
    }            
}
