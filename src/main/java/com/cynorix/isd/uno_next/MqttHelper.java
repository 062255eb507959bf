/*
 * Wraps a Paho MqttAsyncClient for the app. The constructor reads the broker URI from the default
 * shared preferences and builds a client that keeps its state in the app's files directory, or in
 * memory if that fails. It then installs either the caller's callback or a default one that
 * reconnects on loss, and starts connecting. connect uses automatic reconnect with a clean
 * session, applies a disconnected-publish buffer once connected, and forwards the outcome to the
 * caller's action listener. Subscribing and unsubscribing go through the same client, and their
 * failures are only logged.
 */
package com.cynorix.isd.uno_next;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttHelper {
    private static final String TAG = MqttHelper.class.toString();

    final String serverUri;

    private String clientId = "AndroidClient";
    final String username = "YOUR_MQTT_USERNAME";
    final String password = "YOUR_MQTT_PASSWORD";
    public MqttAsyncClient mqttAsyncClient;
    private MqttCallback mqttCallback = null ;
    private IMqttActionListener actionListener = null;
    /**
     * The optional callback receives connection-loss and message events; the optional action
     * listener learns each connect result.
     */
    public MqttHelper(Context context, MqttCallback _mqttCallback, IMqttActionListener _actionListener) {
        // The broker address is the UNOnext_mqtt_server setting, so that the app can use another broker.
        serverUri = PreferenceManager.getDefaultSharedPreferences(context).getString("UNOnext_mqtt_server", "tcp://mqtt.example:1883");
        try {
            // The process id makes the client id differ between processes, e.g. pid 12345 gives
            // "AndroidClient12345"; MQTT brokers drop an existing session when another client
            // connects with the same id.
            clientId = clientId + android.os.Process.myPid();
            mqttAsyncClient = new MqttAsyncClient(serverUri, clientId, new MqttDefaultFilePersistence(context.getFilesDir().getAbsolutePath()));
        } catch (MqttException e) {
            Log.e("mqtt", "MqttHelper init fail:", e);
            // Without its persistence directory the client keeps its state in memory.
            try {
                mqttAsyncClient = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            } catch (MqttException memoryError) {
                // If both persistence choices fail, the constructor returns before setting the
                // listener, callback or connection attempt.
                return;
            }
        }
        actionListener = _actionListener;
        if (_mqttCallback != null) {
            mqttCallback = _mqttCallback;
        } else {
            mqttCallback = new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    Log.e("mqtt", "@@~ connection Lost:" + cause.getMessage());
                    // The default callback starts a new connect call after a loss.
                    connect();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Log.e("mqtt", message.toString());

                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            };
        }
        mqttAsyncClient.setCallback(mqttCallback);

        // A freshly built client is not connected, so the constructor always begins a connection
        // attempt here.
        if (isConnect() == false)
            connect();
    }



    public void disconnect(){
        if(mqttAsyncClient!=null){
            try {
                mqttAsyncClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
    public boolean isConnect(){
        return mqttAsyncClient.isConnected();
    }
    /**
     * Asynchronous: the result arrives through the listener below or the catch block, never as a
     * return value.
     */
    public void connect(){
        Log.d(TAG, "connect");
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setAutomaticReconnect(true);
        // A clean session makes the broker drop subscriptions between sessions, so topics need
        // subscribing again after a new session.
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setUserName(username);
        mqttConnectOptions.setPassword(password.toCharArray());
        try {
            mqttAsyncClient.connect(mqttConnectOptions, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // We are connected
                    Log.d(TAG, "connect Success");

                    // Some buffering options...
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    // Up to 100 messages published while disconnected are held in memory; with
                    // oldest-deletion off, publishes beyond that are refused rather than pushing
                    // out older ones.
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);

                    mqttAsyncClient.setBufferOpts(disconnectedBufferOptions);


                    // The caller's listener is told only after the buffer options are in place.
                    if (actionListener != null)
                        actionListener.onSuccess(asyncActionToken);

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("Mqtt", "@@~ Failed to connect to: " + serverUri + exception.toString());
                    if (actionListener != null)
                        actionListener.onFailure(asyncActionToken, exception);
                }
            });
        } catch (MqttException ex) {
            // The client rejects connect when it is already connected, so that case is reported as
            // success with a null token; listeners must accept a null token.
            if (isConnect()) {
                Log.d(TAG, "already connected");
                // Some buffering options...
                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                disconnectedBufferOptions.setBufferEnabled(true);
                disconnectedBufferOptions.setBufferSize(100);
                disconnectedBufferOptions.setPersistBuffer(false);
                disconnectedBufferOptions.setDeleteOldestMessages(false);

                mqttAsyncClient.setBufferOpts(disconnectedBufferOptions);
                if (actionListener != null)
                    actionListener.onSuccess(null);
            } else if (actionListener != null) {
                actionListener.onFailure(null, ex);
            }
            ex.printStackTrace();
        }
    }
    public void subscribeToTopic(final String[] topic) {
        try {
            if(topic==null||topic.length==0)
                return;
            // One QoS per topic, all 0, meaning at-most-once delivery for every subscription.
            int[] qos = new int[topic.length];
            Arrays.fill(qos, 0);
            mqttAsyncClient.subscribe(topic, qos, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    Log.d("Mqtt","Subscribed!");
                    for (int i =0 ;i<topic.length;i++){
                        Log.d("Mqtt","topic = "+topic[i]);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("Mqtt","@@~ Subscribed fail!");
                    for (int i =0 ;i<topic.length;i++){
                        Log.d("Mqtt","topic = "+topic[i]);
                    }
                }

            });
        } catch (MqttException me) {
            System.err.println("Exceptionst subscribing");
            me.printStackTrace();
        }
    }
    /**
     * Unsubscribes without a listener, so success or failure of the request itself is not
     * observed.
     */
    public void unsubscribeTopic(String topic){
        try{
            mqttAsyncClient.unsubscribe(topic);
        } catch (MqttException me) {
            System.err.println("Exceptionst subscribing");
            me.printStackTrace();
        }
    }
}
