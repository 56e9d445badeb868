/*
 * Computes the current pay cutoff and keeps a cached DTR snapshot per owner scope and date range
 * up to date. refresh checks the range, skips when the snapshot is recent and no new local
 * receipts exist, and otherwise fetches history and saves it together with the covered local
 * request UUIDs. schedule queues background refreshes so that only the newest request waits, and
 * one worker thread drains the queue. FETCH_LOCK serialises refreshes, and QUEUE_LOCK guards
 * pending and running.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded background metadata refresh that never mutates cached DTR on API failure. */
final class DtrCache {
    private static final Object FETCH_LOCK = new Object();
    private static final Object QUEUE_LOCK = new Object();
    private static final ExecutorService WORK =
            Executors.newSingleThreadExecutor();
    private static Request pending;
    private static boolean running;

    /**
     * Snapshot store key, for example scope "s1" with range 2 to 9 gives "dtr:s1:2:9" (with the
     * dates in ISO form).
     */
    static String key(String scope,String from,String to){return "dtr:"+scope+":"+from+":"+to;}
    /**
     * Uses the Asia/Manila calendar date, so the cutoff follows that zone whatever the device zone
     * is. Days 1–15 map to 1..15, and later days map to 16..month end. Day 20 of a 30-day month
     * gives 16..30.
     */
    static String[] currentCutoff(){LocalDate today=LocalDate.now(ZoneId.of("Asia/Manila"));
        String start=today.withDayOfMonth(today.getDayOfMonth()<=15?1:16).toString();
        String end=today.withDayOfMonth(today.getDayOfMonth()>15?today.lengthOfMonth():15).toString();
        return new String[]{start,end};}
    /**
     * The count excludes the end date, so 0..61 means a range of 1 to 62 days. A to before from
     * gives a negative count and throws. Malformed dates throw from LocalDate.parse.
     */
    static void requireRange(String from,String to){long days=ChronoUnit.DAYS.between(LocalDate.parse(from),LocalDate.parse(to));
        if(days<0||days>61)throw new IllegalArgumentException("Select a DTR range of 1–62 days.");}
    static boolean refresh(Context c,JSONObject owner,String from,String to,boolean force)
            throws Exception{requireRange(from,to);long start=System.currentTimeMillis();
            synchronized(FETCH_LOCK){SecureStore store=SecureStore.get(c);
                store.requireCredentialOwner(owner);store.requireTenantAccess();
                // The history revision is read before the network call and passed to the save
                // together with the fetched data.
                String scope=owner.getString("scope");String before=store.historyRevision(scope);
                JSONObject snap=store.value(key(scope,from,to));
                JSONArray events=store.events(scope,false,1000);
                // Skip when the snapshot has no new receipts and is current or younger than a minute.
                long age=System.currentTimeMillis()-snap.optLong("cached_at");
                // A future cached_at (age < 0) always forces a fetch. force only bypasses the
                // one-minute window, not the cached_at >= start check.
                if(snap.has("cached_at")&&!DtrProjection.hasNewReceipts(snap,events,from,to)
                    &&age>=0&&(snap.optLong("cached_at")>=start||
                    (!force&&age<60_000)))return false;
                if(!FaceChallengeClient.hasNetwork(c))throw new IOException("Offline");
                // Local receipts found in range are saved with the snapshot, so later
                // hasNewReceipts calls treat them as already counted.
                JSONArray covered=DtrProjection.covered(events,from,to);
                boolean saved=store.saveFreshDtrSnapshot(owner,from,to,
                    ApiClient.requestMaintenance(owner,
                    "/mobile/v1/history?date_from="+from+"&date_to="+to,null),covered,
                    System.currentTimeMillis(),before);
                if(saved)SyncEngine.changed(scope);
                return saved;}}
    /**
     * Silently ignores an owner without a scope or one that cannot be copied. The JSON round trip
     * gives the queued request its own owner object.
     */
    static void schedule(Context c,JSONObject owner,boolean force){
        if(owner==null||owner.optString("scope").isEmpty())return;JSONObject ownerCopy;
        try{ownerCopy=new JSONObject(owner.toString());}catch(Exception e){return;}
        // Only one request waits at a time, and a newer one replaces it. A pending force for the
        // same scope carries over, so replacing a forced request with an unforced one still
        // forces.
        synchronized(QUEUE_LOCK){boolean combinedForce=force||(pending!=null&&
            pending.owner.optString("scope").equals(ownerCopy.optString("scope"))&&pending.force);
            pending=new Request(c.getApplicationContext(),ownerCopy,combinedForce);
            // If a worker is already draining, it will pick up this pending request, so no second
            // task is submitted.
            if(running)return;running=true;}
        // Clearing running in the same locked block that finds pending empty means a schedule call
        // can never see running true after the worker has decided to exit.
        WORK.execute(()->{while(true){Request request;synchronized(QUEUE_LOCK){request=pending;
            pending=null;if(request==null){running=false;return;}}
            try{SecureStore store=SecureStore.get(request.app);
                store.requireCredentialOwner(request.owner);store.requireTenantAccess();
                String[] current=currentCutoff();
                // A saved "cutoff:<scope>" range is preferred, and each missing field falls back
                // to the current cutoff.
                JSONObject cut=store.value("cutoff:"+request.owner.optString("scope"));
                String from=cut.optString("from",current[0]),to=cut.optString("to",current[1]);
                refresh(request.app,request.owner,from,to,request.force);
                // Also refreshes the current cutoff when the saved range differs. An exception in
                // the first refresh skips this one.
                if(!from.equals(current[0])||!to.equals(current[1]))
                    refresh(request.app,request.owner,current[0],current[1],request.force);}
                catch(Exception e){/* Background refresh failures are ignored. */}}});
    }

    /**
     * Immutable queued refresh request holding the application context, a private owner copy and
     * the force flag.
     */
    private static final class Request{
    final Context app;final JSONObject owner;final boolean force;Request(Context c,JSONObject o,boolean f){app=c;owner=o;force=f;}}
}
