/*
 * Background service that keeps a low-power location subscription through Google Play services and
 * reports each location to the server. onCreate builds the request and client, onStartCommand
 * connects, and onConnected subscribes and sends the last known fix. sendLocation reverse-geocodes
 * with the platform Geocoder, falls back to MyGeocoder on a worker thread, and hands the result to
 * sendToServer. sendToServer posts a location/set request and may update the user's city and
 * country. mInProgress keeps connects from overlapping and is cleared on disconnect, failure and
 * destroy.
 */
package com.evtevik.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.evtevik.android.Interfaces.SimpleCallback;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.customs.MyGeocoder;
import com.evtevik.android.data.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ElimiDateService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
    private IBinder mBinder = new LocalBinder();
    private Boolean servicesAvailable = false;

    private LocationClient mLocationClient;
    /**
     * True from the connect call until onDisconnected, onConnectionFailed or onDestroy, so
     * repeated start commands do not reconnect meanwhile.
     */
    private boolean mInProgress;
    private LocationRequest mLocationRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        mInProgress = false;
        mLocationRequest = LocationRequest.create();
        // The low-power priority with these intervals asks for roughly one fix every two hours,
        // never more often than hourly.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        mLocationRequest.setInterval(Constants.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(Constants.FASTEST_UPDATE_INTERVAL);
        // Checked only once, at creation; if Play services are unavailable then, onStartCommand
        // never connects for the service's lifetime.
        servicesAvailable = servicesConnected();
        mLocationClient = new LocationClient(this, this, this);
    }

    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // If Google Play services is available
        if (servicesAvailable) {
            // A null client occurs after onDisconnected; setUpLocationClientIfNeeded then builds a
            // fresh one before connecting.
            if ((mLocationClient == null || !mLocationClient.isConnected()) && !mInProgress) {
                setUpLocationClientIfNeeded();
                // Because && binds tighter than ||, this is true whenever the client is not
                // connected, which holds on every path into this block.
                if (!mLocationClient.isConnected() || !mLocationClient.isConnecting() && !mInProgress) {
                    Log.d(Constants.LOG, DateFormat.getDateTimeInstance().format(new Date()) + ": Started");
                    mInProgress = true;
                    mLocationClient.connect();
                }
            }
        }
        // START_STICKY makes the system recreate the service after it is killed.
        return Service.START_STICKY;
    }


    /**
     * Create a new location client, using the enclosing class to
     * handle callbacks.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null)
            mLocationClient = new LocationClient(this, this, this);
    }

    /**
     * Return the current location from the Location Client
     *
     * @return the current location, or null if the client is not connected
     */
    public Location getLastLocation() {
        Location loc = null;
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                loc = mLocationClient.getLastLocation();
            }
        }
        return loc;
    }

    @Override
    public void onLocationChanged(Location l) {
        // Every update, including the immediate one from onConnected, is sent with no completion
        // callback.
        sendLocation(this, l, ((MyApplication) this.getApplication()).getCurrentUser(),null);
    }
    /**
     * Does nothing for a null location; otherwise it sends exactly once, either directly or from
     * the fallback thread.
     */
    public static void sendLocation(final Context ctx, final Location l, final User pUser, final SimpleCallback pCb){
        if (l != null) {
            Address a = null;
            try {
                // An empty result list throws on get(0), and a null list throws on the call; the
                // generic catch absorbs both and leaves a null, which triggers the fallback.
                a = new Geocoder(ctx.getApplicationContext(), Locale.getDefault()).getFromLocation(l.getLatitude(), l.getLongitude(), 1).get(0);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(Constants.LOG, "problem sending location: " + e.getMessage());
            }

            // fall back to the own geocoder on a background thread
            if (a == null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs off the calling thread; any exception here is only printed, so
                            // nothing is sent and pCb is never called.
                            List<Address> addresses = MyGeocoder.getFromLocation(l.getLatitude(), l.getLongitude(), 1);

                            Address adr = null;
                            if (addresses != null && !addresses.isEmpty()) {
                                adr = addresses.get(0);
                            }
                            // Sent even when no address was found, in which case only the
                            // coordinates go out.
                            sendToServer(ctx, l, pUser, adr, pCb);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                thread.start();
            } else {
                sendToServer(ctx, l, pUser, a,pCb);
            }
        }

    }
    /**
     * Builds the location/set payload. loc holds longitude first, then latitude: latitude 10.0 and
     * longitude 20.0 give [20.0,10.0]. Address fields are added only when an address exists.
     */
    private static void sendToServer(Context ctx, Location l, User pUser, final Address pA, final SimpleCallback pCb) {
        JsonObject location = new JsonObject();
        JsonArray loc = new JsonArray();
        loc.add(new JsonPrimitive(l.getLongitude()));
        loc.add(new JsonPrimitive(l.getLatitude()));
        location.add("loc", loc);
        if(pA != null){
            location.addProperty("countrycode", pA.getCountryCode());
            location.addProperty("subadminarea", pA.getSubAdminArea());
            location.addProperty("sublocality", pA.getSubLocality());
            location.addProperty("adminarea", pA.getAdminArea());
            location.addProperty("cityname", pA.getLocality());
            location.addProperty("countryname", pA.getCountryName());
            // Also updates the in-memory user DTO with city, country and the current time in epoch
            // milliseconds.
            if (pUser != null && pUser.getUserDTO() != null) {

                pUser.getUserDTO().setCity(pA.getLocality());
                pUser.getUserDTO().setLocts(new Date().getTime());
                pUser.getUserDTO().setCountry(pA.getCountryName());
            }
        }
        new ApiRequest(ctx, "location", "set")
                .setParam("location", location)
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        // Runs on success and failure alike; jsonObject may be null when e is set,
                        // and pCb is called either way.
                        Log.d(Constants.LOG, "location sent properly! " + jsonObject);
                        if(pCb != null){
                            pCb.onCallback();
                        }
                    }
                }).send();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Lets clients bound in the same process reach the service instance directly;
     * getServiceInstance is visible only inside this package.
     */
    public class LocalBinder extends Binder {
        ElimiDateService getServiceInstance() {
            return ElimiDateService.this;
        }
    }

    @Override
    public void onDestroy() {
        mInProgress = false;
        if (servicesAvailable && mLocationClient != null) {
            // Stops updates and disconnects before dropping the client.
            if (mLocationClient.isConnected())
                mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Subscribes first, then reports the last known fix at once; if none is known,
        // sendLocation ignores the null.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
        onLocationChanged(mLocationClient.getLastLocation());
    }

    @Override
    public void onDisconnected() {
        // Dropping the client makes the next onStartCommand create a new one.
        mInProgress = false;
        mLocationClient = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clearing the flag allows a later start command to try connecting again.
        mInProgress = false;
        if (connectionResult.hasResolution()) {
        }
    }


}
