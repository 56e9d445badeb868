/*
 * Builds the displayed DTR by overlaying local attendance records onto a cached server snapshot.
 * date, within and pending classify each local record by day and sync state. covered and
 * hasNewReceipts support the cache decision in DtrCache. display copies the snapshot and merges
 * eligible local records into per-day session entries, skipping any record whose request UUID the
 * snapshot already knows. When a snapshot lacks covered UUIDs, represented compares timestamps to
 * detect records the server already reflects.
 */
package tech.evralia.timekeeping.pilot;

import java.time.LocalDate;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Joins saved cutoff metadata with durable local receipts without double-counting. */
final class DtrProjection {
    /**
     * Prefers session_date, then work_date, and otherwise derives the day from captured_at. Any
     * value that does not parse as an ISO date becomes "", which within always rejects.
     */
    static String date(JSONObject e){
        String d=e.optString("session_date",e.optString("work_date","")); if(d.isEmpty())
            d=AttendanceState.date(AttendanceState.parseTime(e.optString("captured_at")));
        try{return LocalDate.parse(d).toString();}catch(Exception ex){return"";}
    }
    /**
     * Plain string comparison is valid because the dates are ISO yyyy-MM-dd, which sorts the same
     * way as the calendar.
     */
    private static boolean within(String date,String from,String to){
        return !date.isEmpty()&&date.compareTo(from)>=0&&date.compareTo(to)<=0;
    }
    /** Records still queued or blocked by a conflict. */
    static boolean pending(JSONObject e){
        String st=e.optString("_state");
        return("pending".equals(st)||"blocked_conflict".equals(st));
    }
    /** Request UUIDs of non-pending local records within the range. */
    static JSONArray covered(JSONArray events,String from,String to){
        JSONArray out=new JSONArray();
        for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);
            if(e!=null&&!pending(e)&&within(date(e),from,to)&&
                !e.optString("request_uuid").isEmpty())out.put(e.optString("request_uuid"));}
        return out;
    }
    /**
     * Known UUIDs are those saved as covered with the snapshot plus those on server events.
     * Removing "" stops records without an id from matching each other.
     */
    private static java.util.Set<String>known(JSONObject snap){
        java.util.Set<String>s=new java.util.HashSet<>();JSONArray a=snap.optJSONArray("_covered_local_uuids");
        JSONArray server=snap.optJSONArray("events");
        if(a!=null)for(int i=0;i<a.length();i++)s.add(a.optString(i));
        if(server!=null)for(int i=0;i<server.length();i++){
            JSONObject e=server.optJSONObject(i);if(e!=null)s.add(e.optString("request_uuid"));}
        s.remove("");return s;}
    /**
     * Returns true on the first in-range, non-pending record whose UUID the snapshot does not
     * know. DtrCache then refetches even when the snapshot is fresh.
     */
    static boolean hasNewReceipts(JSONObject snap,JSONArray events,String from,String to){
        java.util.Set<String>known=known(snap);
        for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);
            if(e!=null&&!pending(e)&&within(date(e),from,to)&&
                !known.contains(e.optString("request_uuid")))return true;}
        return false;
    }
    /**
     * Pending and conflict-blocked records are always shown. Other records are shown only when
     * accepted or for review with a server attendance_id above zero.
     */
    private static boolean eligible(JSONObject e){
        if(!StrictFaceRules.attendanceType(e.optString("type"))||
            e.optString("request_uuid").isEmpty())return false;
        if(pending(e))return true;
        JSONObject receipt=e.optJSONObject("_receipt");String st=e.optString("_state");
        return("accepted".equals(st)||"for_review".equals(st))&&
            receipt!=null&&receipt.optLong("attendance_id")>0;
    }
    private static String kind(JSONObject e){
        return "additional".equals(e.optString("work_session_kind"))?
            "additional":"regular";}
    /**
     * A missing, zero or negative work_session_no is treated as session 1.
     */
    private static int number(JSONObject e){return Math.max(1,e.optInt("work_session_no",1));}
    /**
     * Reads a stored session entry, which uses kind/number fields instead of the record's
     * work_session_* fields. Missing values default to regular:1.
     */
    private static String key(JSONObject e){
        return e.optString("kind","regular")+":"+
            Math.max(1,e.optInt("number",1));}
    /**
     * Finds the kind:number entry in the day's session_summary, or appends a new one. The summary
     * array is created on first use.
     */
    private static JSONObject session(JSONObject day,JSONObject e)throws Exception{
        JSONArray sessions=day.optJSONArray("session_summary");
        if(sessions==null||sessions.length()==0){
            sessions=new JSONArray();day.put("session_summary",sessions);
            // Seed the regular session from the day's own first_in/last_out.
            if(!day.optBoolean("_phone_only")&&(!day.optString("first_in").isEmpty()||
                !day.optString("last_out").isEmpty()))sessions.put(new JSONObject()
                    .put("kind","regular").put("number",1)
                    .put("first_in",day.optString("first_in")).put("last_out",day.optString("last_out")));
        }
        // For example, an additional session 2 record looks for key "additional:2".
        String wanted=kind(e)+":"+number(e);
        for(int i=0;i<sessions.length();i++){JSONObject s=sessions.optJSONObject(i);
            if(s!=null&&wanted.equals(key(s)))return s;}
        JSONObject out=new JSONObject().put("kind",kind(e)).put("number",number(e));
        sessions.put(out);return out;
    }
    /**
     * Reports whether the server day already reflects this record, so it is not merged twice. A
     * corrected day counts as reflecting every record captured at or before the fetch.
     */
    private static boolean represented(JSONObject daily,JSONObject event,long fetchedAt){
        if(daily==null||pending(event))return false;
        long captured=AttendanceState.parseTime(event.optString("captured_at"));
        if(daily.optBoolean("correction_applied")&&fetchedAt>=captured&&captured>0)return true;
        // Only in and out types can be matched, against first_in or last_out respectively. Break
        // types never match here.
        String field="in".equals(event.optString("type"))?"first_in":
            "out".equals(event.optString("type"))?"last_out":"";
        if(field.isEmpty())return false;
        JSONArray sessions=daily.optJSONArray("session_summary");
        if(sessions!=null)for(int i=0;i<sessions.length();i++){JSONObject s=sessions.optJSONObject(i);
            if(s!=null&&(kind(event)+":"+number(event)).equals(key(s))&&captured>0&&
                captured==AttendanceState.parseTime(s.optString(field)))return true;}
        // Falls back to the day-level time, which applies to regular sessions only.
        return "regular".equals(kind(event))&&captured>0&&
            captured==AttendanceState.parseTime(daily.optString(field));
    }
    /** Merges local attendance records that the cached cutoff does not already include. */
    static JSONObject display(JSONObject saved,JSONArray events,String from,String to){
        // Works on a copy, so the caller's snapshot stays unchanged. Server days outside the range
        // are dropped from the result.
        try{JSONObject out=new JSONObject(saved.toString());
            // Reverse key order lists the newest work_date first.
            java.util.Map<String,JSONObject> days=new java.util.TreeMap<>(Collections.reverseOrder());
            JSONArray daily=out.optJSONArray("daily");
            if(daily!=null)for(int i=0;i<daily.length();i++){JSONObject d=daily.optJSONObject(i);
                if(d!=null&&within(d.optString("work_date"),from,to))days.put(d.optString("work_date"),d);}
            java.util.Set<String>known=known(saved);
            java.util.List<JSONObject>visible=new java.util.ArrayList<>();
            for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);
                if(e!=null&&eligible(e)&&within(date(e),from,to))visible.add(e);}
            // Records are sorted by capture time ascending, so breaks and correction notes are
            // appended in chronological order.
            visible.sort(java.util.Comparator.comparingLong(e->AttendanceState.parseTime(
                e.optString("captured_at"))));
            // known.add also drops a second local record that has the same request_uuid.
            for(JSONObject e:visible){if(!known.add(e.optString("request_uuid")))continue;
                String day=date(e);JSONObject d=days.get(day);
                // The timestamp check runs only for snapshots without covered UUIDs. Otherwise the
                // UUID set alone decides.
                if(!saved.has("_covered_local_uuids")&&represented(d,e,saved.optLong("cached_at")))continue;
                if(d==null){d=new JSONObject().put("work_date",day)
                        .put("status","saved_on_phone").put("_phone_only",true);days.put(day,d);}
                d.put("_has_phone_records",true);
                if(pending(e))d.put("_phone_pending",true);
                if("blocked_conflict".equals(e.optString("_state")))d.put("_phone_conflict",true);
                if("for_review".equals(e.optString("_state")))d.put("_phone_review",true);
                // On corrected days the server times stand. Local records are only listed in
                // _phone_updates and do not change any session.
                if(d.optBoolean("correction_applied")){JSONArray upd=d.optJSONArray("_phone_updates");
                    if(upd==null){upd=new JSONArray();d.put("_phone_updates",upd);}
                    upd.put(new JSONObject().put("type",e.optString("type"))
                        .put("captured_at",e.optString("captured_at")));continue;}
                // Phone records update the matching session entry, not the day summary.
                JSONObject s=session(d,e);
                s.put("_phone",true);
                String type=e.optString("type"),captured=e.optString("captured_at");
                long cap=AttendanceState.parseTime(captured);
                // The earliest in wins. For example, a local in at 07:55 replaces a server
                // first_in of 08:02, while 08:10 would not.
                if("in".equals(type)&&cap>0&&(AttendanceState.parseTime(
                    s.optString("first_in"))<=0||cap<AttendanceState.parseTime(s.optString("first_in"))))
                    s.put("first_in",captured);
                // The latest out wins. A missing or unparseable last_out cannot block the update
                // as long as the record's own time parses to a positive value.
                if("out".equals(type)&&cap>AttendanceState.parseTime(
                    s.optString("last_out")))s.put("last_out",captured);
                if(type.startsWith("break_")){JSONArray b=s.optJSONArray("_phone_breaks");
                    if(b==null){b=new JSONArray();s.put("_phone_breaks",b);}
                    b.put(new JSONObject().put("type",type).put("captured_at",captured));}}
            JSONArray result=new JSONArray();
            for(JSONObject d:days.values())result.put(d);out.put("daily",result);return out;
        }catch(Exception e){throw new IllegalStateException("Saved DTR records could not be displayed. Your attendance is preserved.",e);}
    }
}
