/*
 * Test screen for casting: MediaRouter discovers Cast routes, and picking one from the action-bar
 * route button builds a GoogleApiClient with the Cast and CastRemoteDisplay APIs. Once that client
 * connects, onConnected launches the receiver application, registers for media messages and starts
 * a remote display session. A button loads a fixed remote video into the RemoteMediaPlayer created
 * when the route was selected. endSession is the shared teardown, called on route removal or
 * unselection, connection failure or suspension, application disconnect and onDestroy; it clears
 * apiClient so repeat calls do nothing. The activity also binds MediaRouteProviderService on
 * creation and unbinds it in onDestroy, and adds a logging listener to the CastContext session
 * manager.
 */
package com.pelnemex.screenrecord.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteProviderService;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelnemex.screenrecord.R;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplay;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Locale;

/**
 * The message callback receives media-namespace messages registered in onConnected; the connection
 * callbacks serve the client built in startReceiver.
 */
public class MainTestActivity extends AppCompatActivity implements
        Cast.MessageReceivedCallback,
        GoogleApiClient.ConnectionCallbacks {
    private static final String TAG = "MainTestActivity";
    private MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    private MediaRouter.Callback mediaRouterCallback;
    private Cast.Listener remoteDisplayCallback;
    /**
     * Non-null only from startReceiver until endSession; endSession and onConnected test it to
     * decide whether a session is live.
     */
    private GoogleApiClient apiClient;
    private CastDevice castDevice;
    private LinearLayout buttonContainer;
    private Button prevButton;
    private Button nextButton;
    private MenuItem mediaRouteMenuItem;
    /**
     * Created in onRouteSelected and set to null in endSession; playMedia uses it together with
     * apiClient, so a route must be selected first.
     */
    RemoteMediaPlayer remoteMediaClient;
    /**
     * The receiver application that onConnected launches; assigned in onCreate.
     */
    private String applicationId;
    private ConnectionFailureListener connectionFailureListener;

    /**
     * Written by the player's status listener; true only while the remote player state is PLAYING.
     */
    boolean isPlaying;
    Context context;
    ServiceConnection serviceConnection;
    CastContext castContext;
    CastSession castSession;
    SessionManagerListener sessionManagerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test1);
        // Binds the provider service before the rest of setup, using this activity as the context;
        // onDestroy unbinds through the same field.
        attachContext(this);
        final String receiverAppId = "CC1AD845";
        applicationId = "CC1AD845";
        final String myApplicationId = getString(R.string.app_id);
        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Matches routes that support any of the three listed receiver categories; the same
        // selector is given to the route menu button and to the MediaRouter callback.
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(receiverAppId))
                .addControlCategory(CastMediaControlIntent.categoryForCast(myApplicationId))
                .addControlCategory(CastMediaControlIntent.categoryForCast("YOUR_RECEIVER_APP_ID"))
                .build();
        mediaRouterCallback = new MediaRouteCallback();
        buttonContainer = (LinearLayout) findViewById(R.id.main_buttoncontainer);
        nextButton = (Button) findViewById(R.id.main_nextbutton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMedia();
            }
        });
        prevButton = (Button) findViewById(R.id.main_prevbutton);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //初始化Session小管理类,用于初始化会话监听器
        sessionManagerListener = new SessionManagerListener() {
            @Override
            public void onSessionStarted(Session session, String sessionId) {
                Log.d(TAG, "onSessionStarted");
            }


            @Override
            public void onSessionStartFailed(Session session, int error) {
                Log.d(TAG, "onSessionStartFailed");
            }

            @Override
            public void onSessionResuming(Session session, String sessionId) {
                Log.d(TAG, "onSessionResuming");
            }

            @Override
            public void onSessionResumeFailed(Session session, int error) {
                Log.d(TAG, "onSessionResumeFailed");
            }

            @Override
            public void onSessionStarting(Session session) {
                Log.d(TAG, "onSessionStarting");
            }

            @Override
            public void onSessionEnded(Session session, int error) {
                Log.d(TAG, "onSessionEnded");
            }

            @Override
            public void onSessionResumed(Session session, boolean wasSuspended) {
                Log.d(TAG, "onSessionResumed");
            }


            @Override
            public void onSessionSuspended(Session session, int reason) {
                Log.d(TAG, "onSessionSuspended");
            }

            @Override
            public void onSessionEnding(Session session) {
                Log.d(TAG, "onSessionEnding");
            }
        };
        //初始化Session管理类

        castContext = CastContext.getSharedInstance(this);

        castContext.a(this, savedInstanceState);

        castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
        // Picks up a session that is already active, or null when none is.
        castSession = castContext.getSessionManager().getCurrentCastSession();
    }

    /**
     * createServiceConnection must run before bindMediaRouteService, because bindService is passed
     * the serviceConnection field.
     */
    public void attachContext(Context context) {
    this.context=context;
        createServiceConnection();
    bindMediaRouteService();
    }


    private void createServiceConnection() {
        // Both callbacks are empty, so nothing reads the binder; the binding only starts the
        // service and keeps it running.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    public void bindMediaRouteService() {
        Intent intent = new Intent(context, MediaRouteProviderService.class);
        intent.setAction("android.media.MediaRouteProviderService");
        // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while the
        // binding lasts.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The route item's action provider gets the same selector, so its chooser lists only
        // matching cast routes.
        getMenuInflater().inflate(R.menu.main, menu);
        // 将ActionProvide与菜单项关联
        mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem)).setRouteSelector(mediaRouteSelector);
        return true;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Flag 1 is CALLBACK_FLAG_PERFORM_ACTIVE_SCAN, which asks for active discovery while
        // resumed; adding an already registered callback updates it instead of adding a copy.
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, 1);



    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Removed here only when finishing, so discovery callbacks stay registered across an
        // ordinary pause; onDestroy removes the callback as well.
        if (isFinishing()) {
            mediaRouter.removeCallback(mediaRouterCallback);
        }
        super.onPause();
    }

    /**
     * Selecting a route (onRouteSelected) starts a connection; onRouteRemoved and onRouteUnselected
     * tear the session down.
     */
    private class MediaRouteCallback extends MediaRouter.Callback {
        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            endSession();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // The player exists before the receiver connects, so playMedia has a client as soon as
            // a route is chosen.
            createRemoteMediaClient();
            // The device is read from the route's extras; startReceiver needs it for both option
            // builders.
            castDevice = CastDevice.getFromBundle(route.getExtras());

               startReceiver();

        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Clearing the device first means it is null even when endSession finds no client and
            // returns early.
            castDevice = null;
            endSession();
        }
    }

    // 用来处理两台、设备之间发送的信息
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace,
                                  String message) {
        // Messages on the media namespace registered in onConnected are only logged.
        Log.d(TAG, "MESSAGE: " + namespace + " " + message);
    }

    /**
     * 获得视频流
     */
    private void playMedia() {
        // Loads a buffered movie item with a localized title; passing true to load asks the
        // receiver to start playing at once. The result's success flag is read and discarded, and
        // any exception thrown during the load, including one from a null client or connection, is
        // caught and dropped.
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, getString(R.string.video_title));
        MediaInfo selectedMedia = new MediaInfo.Builder("http://img1.peiyinxiu.com/2014121211339c64b7fb09742e2c.mp4")
                .setContentType(getString(R.string.app_name))
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .build();
        try {
            remoteMediaClient
                    .load(apiClient, selectedMedia, true)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            mediaChannelResult.getStatus().isSuccess();
                        }

                    });
        } catch (Exception e) {
            // loading failures are ignored
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: end the cast session, stop route discovery, then release the provider
        // service binding.
        endSession();
        mediaRouter.removeCallback(mediaRouterCallback);
        context.unbindService(serviceConnection);
        super.onDestroy();
    }


    private void endSession() {
        Log.d(TAG, "endSession");
        // With no client there is no session to end, so the call returns at once; this lets
        // several callbacks call it in turn.
        if (apiClient != null)
        {
            // Chromecast
            try {
                // Stops the receiver application, then removes the message callback for the
                // player's namespace before the player is dropped.
                Cast.CastApi.stopApplication(apiClient);
                if (remoteMediaClient != null) {
                    Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remoteMediaClient.getNamespace());
                    remoteMediaClient = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            apiClient.disconnect();
            apiClient = null;
            castDevice = null;
        }
    }


    /**
     * A failed connection goes through the same teardown as a lost route.
     */
    private class ConnectionFailureListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            endSession();
        }
    }

    /**
     * 开始投屏
     */
    private void startReceiver() {
        Log.d(TAG, "startReceiver");
        // If the receiver application disconnects, the session is ended.
        remoteDisplayCallback = new Cast.Listener() {
            @Override
            public void onApplicationDisconnected(int reason) {
                endSession();
            }
        };

        connectionFailureListener = new ConnectionFailureListener();
        // Both option builders take castDevice, so onRouteSelected must set it before this runs.
        Cast.CastOptions.Builder builder = Cast.CastOptions.builder(castDevice, remoteDisplayCallback);
        // The remote display end callback only logs; it does not end the session.
        CastRemoteDisplay.CastRemoteDisplayOptions options = new CastRemoteDisplay.CastRemoteDisplayOptions.Builder(castDevice, new CastRemoteDisplay.CastRemoteDisplaySessionCallbacks() {
                @Override
                public void onRemoteDisplayEnded(Status status) {
                    Log.d(TAG, "onRemoteDisplayEnded");
                }
            }).build();
        // Connection results go to this activity's onConnected and onConnectionSuspended and to
        // ConnectionFailureListener; connect returns at once, so the launch happens in
        // onConnected.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Cast.API, builder.build())
                    .addApi(CastRemoteDisplay.API, options)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(connectionFailureListener)
                .build();

            apiClient.connect();
    }



    private void createRemoteMediaClient() {
        remoteMediaClient = new RemoteMediaPlayer();
        remoteMediaClient.setOnStatusUpdatedListener(
                new RemoteMediaPlayer.OnStatusUpdatedListener() {
                    @Override
                    public void onStatusUpdated() {
                        // Reads the player's latest state each time the receiver sends a status
                        // update.
                        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                        int playerState = mediaStatus.getPlayerState();
                        isPlaying = (playerState == MediaStatus.PLAYER_STATE_PLAYING);

                    }
                }
        );

        remoteMediaClient.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
            }
        });
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        // Checks apiClient again because endSession may have cleared it before this callback
        // arrived.
        if (apiClient != null) {
            Log.d(TAG, "onConnected");

            LaunchOptions.Builder launchOptionsBuilder = new LaunchOptions.Builder();
            LaunchOptions options = launchOptionsBuilder.build();
            // Asks for a relaunch even if the application is already running, using the device's
            // current language code.
            options.setRelaunchIfRunning(true);
            options.setLanguage(Locale.getDefault().getLanguage());

            Cast.CastApi.launchApplication(apiClient, applicationId, options).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                @Override
                public void onResult(Cast.ApplicationConnectionResult result) {
                    Status status = result.getStatus();
                    Log.d(TAG, "onResult status:"+status);

                    if (status.isSuccess()) {
                        // The launched application's ID from its metadata is what
                        // startRemoteDisplay receives below.
                        String sessionId = result.getApplicationMetadata().getApplicationId();
                        result.getSessionId();
                        result.getWasLaunched();

                        try {
                            // A NullPointerException during registration is logged rather than
                            // passed on, so the remote display still starts.
                            Cast.CastApi.setMessageReceivedCallbacks(apiClient, "urn:x-cast:com.google.cast.media", MainTestActivity.this);
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while creating media channel ", e);
                        } catch (NullPointerException e) {
                            Log.e(TAG, "Something wasn't reinitialized for reconnectChannels");
                        }

                        // Starts the remote display; the presentation display in the result is
                        // only logged.
                        CastRemoteDisplay.CastRemoteDisplayApi.startRemoteDisplay(apiClient, sessionId).setResultCallback(new ResultCallback<CastRemoteDisplay.CastRemoteDisplaySessionResult>() {
                            @Override
                            public void onResult(CastRemoteDisplay.CastRemoteDisplaySessionResult result) {
                                Log.d(TAG,"onResult:"+result.getPresentationDisplay());
                            }
                        });
                        // Set after a successful launch, even if registering the message callback
                        // above failed.
                        castReady = true;
                    }else{
                        Log.d("----Chromecast----","in status failed");
                    }
                }
            });
        }
    }

    boolean castReady = false;
    @Override
    public void onConnectionSuspended(int status) {
        // A suspended connection is torn down, not kept for reconnection.
        endSession();
    }

}
