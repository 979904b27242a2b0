/*
 * Issues the app's network requests and turns their replies into model objects, handing each
 * result to a SuccessCallback and each failure to an ErrorCallback. Every public method passes a
 * URL and a parameter map to HttpRequests together with an HttpTask.HttpCallback whose success and
 * fail methods relay to the caller's callbacks. Replies are decoded per request: board comments by
 * AppUtils.parseBbsVData, on-demand programs with org.json, traffic info with Gson, and traffic
 * accidents by an XmlPullParser walk over row elements. Transport failures always arrive as a
 * plain Exception with no cause attached.
 */
package com.zalmevo.tbs.network2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.model.BbsComment;
import com.zalmevo.tbs.model.ProgramSummary;
import com.zalmevo.tbs.network.HttpRequests;
import com.zalmevo.tbs.network.HttpTask;
import com.zalmevo.tbs.permission.TrafficAccident;
import com.zalmevo.tbs.permission.TrafficItem;
import com.zalmevo.tbs.util.AppUtils;
import com.zalmevo.tbs.util.PrefStore;
import com.zalmevo.tbs.views.ViewAliveCheck;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RemoteRepository
{

    /**
     * Maps a channel type to the code sent to the server: FM gives CH_A, EFM gives CH_E and TV
     * gives CH_B. Any other type throws IllegalArgumentException on the caller's thread before a
     * request is built.
     */
    private static String toChannelCode(MediaType mediaType)
    {
        String channel;

        switch (mediaType)
        {
            case FM_CHANNEL:
                channel = "CH_A";
                break;

            case EFM_CHANNEL:
                channel = "CH_E";
                break;

            case TV_CHANNEL:
                channel = "CH_B";
                break;

            default:
                throw new IllegalArgumentException("UnSupport Channel Type" + mediaType);
        }

        return channel;
    }

    /**
     * Scans the whole document and hands each start tag named row to parseAccidentRow, which
     * leaves the parser on that row's end tag so scanning resumes after it. A row missing required
     * fields comes back null and is skipped. Any exception, including one rethrown from a row,
     * discards the partial list and returns null, which fetchTrafficBreakout reports as
     * unparsable. A document with no row elements gives an empty list instead.
     */
    private static List<TrafficAccident> parseAccidents(String html)
    {
        List<TrafficAccident> trafficData = new ArrayList<>();

        try
        {
            XmlPullParser parser = Xml.newPullParser();

            // With namespace processing off, getName returns the tag exactly as written, so a
            // prefixed tag would not equal "row".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(html));

            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                if (parser.getName().equals("row"))
                {
                    TrafficAccident accident = parseAccidentRow(parser);

                    if (accident != null) trafficData.add(accident);
                }
            }
        }
        catch (XmlPullParserException e)
        {
            Log.e("RemoteRepository", e.getMessage());

            return null;
        }
        catch (Exception ex)
        {
            Log.e("RemoteRepository", ex.getMessage());

            return null;
        }

        return trafficData;
    }

    /**
     * Expects the parser on a child's start tag and leaves it on that child's end tag. If the
     * child holds text, the text is returned and nextTag moves to the end tag. For an empty
     * element the single next() already lands on the end tag and the result is the empty string.
     * nextTag throws if anything other than whitespace or a tag follows the text.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";

        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();

            parser.nextTag();
        }

        return result;
    }

    /**
     * Reads the children of one row until its end tag and fills the field for each known child
     * name. A repeated child overwrites the earlier value, and unknown children are skipped whole.
     * Returns null when a required field is missing. Parser and I/O errors are logged and rethrown
     * so parseAccidents aborts; any other exception is logged, only this row is dropped, and the
     * outer scan continues from wherever the parser stopped.
     */
    private static TrafficAccident parseAccidentRow(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String accid = null;
        String occurDate = null;
        String occurTime = null;
        String accinfo = null;
        String expClearDate = null;
        String expClearTime = null;

        try
        {
            parser.require(XmlPullParser.START_TAG, null, "row");

            // The loop stops on the row's own end tag because readText or skipElement consumes
            // every child through its end tag; whitespace text between children is passed over by
            // the type check.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                String name = parser.getName();

                switch (name)
                {
                    case "acc_id":
                        accid = readText(parser);

                        break;

                    case "occr_date":
                        occurDate = readText(parser);

                        break;

                    case "occr_time":
                        occurTime = readText(parser);

                        break;

                    case "acc_info":
                        accinfo = readText(parser);

                        break;

                    case "exp_clr_date":
                        expClearDate = readText(parser);

                        break;

                    case "exp_clr_time":
                        expClearTime = readText(parser);

                        break;

                    default:
                        skipElement(parser);
                }
            }

            // 예상 해소 일시는 없어도 됨
            if (accid != null && occurDate != null && occurTime != null && accinfo != null)
            {
                return new TrafficAccident(accid, occurDate, occurTime, expClearDate, expClearTime, accinfo);
            }
        }
        catch (XmlPullParserException e)
        {
            Log.e("RemoteRepository", e.getMessage());

            throw e;
        }
        catch (IOException e)
        {
            Log.e("RemoteRepository", e.getMessage());

            throw e;
        }
        catch (Exception e)
        {
            Log.e("RemoteRepository", e.getMessage());
        }

        return null;
    }


    // 현재 START_TAG 와 그 하위 요소를 모두 건너뜀
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // For example, at <a> the events <b>, </b> and </a> take depth from 1 to 2, back to 1 and
        // then to 0, so the loop ends with the parser on the matching </a>.
        if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();

        int depth = 1;

        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    --depth;

                    break;

                case XmlPullParser.START_TAG:
                    ++depth;

                    break;
            }
        }
    }

    /**
     * Fetches board comments for one program. Only TV and FM are accepted here, unlike
     * toChannelCode, so EFM throws IllegalArgumentException before any request is sent. A null
     * lastDate asks for the first page of five comments; otherwise the request sends lastDate as
     * recentDate instead of paging.
     */
    public static void fetchComment(Context context, ViewAliveCheck checkEntity, MediaType type, String programId, String lastDate, SuccessCallback<List<BbsComment>> successCallback, ErrorCallback<Exception> errorCallback)
    {
        String channel;

        if (type == MediaType.TV_CHANNEL) channel = "CH_B";
        else if (type == MediaType.FM_CHANNEL) channel = "CH_A";
        else throw new IllegalArgumentException("Not support channel type");

        HashMap<String, String> values = new HashMap<>();
        values.put("method", "appController");
        values.put("programId", programId);
        values.put("channel", channel);

        if (lastDate == null)
        {
            values.put("reqId", "CUD001S");
            values.put("pageNum", "1");
            values.put("line", "5");
        }
        else
        {
            values.put("reqId", "CUD002S");
            values.put("recentDate", lastDate);
        }

        HttpRequests.httpGetRequest(context, "https://broadcaster.example/app2.do", values, new HttpTask.HttpCallback()
        {
            @Override
            public void success(String response)
            {
                successCallback.onSuccess(AppUtils.parseBbsVData(response));
            }

            @Override
            public void fail()
            {
                errorCallback.onFailed(new Exception("Unknown"));
            }
        }, checkEntity);
    }

    /**
     * Requests the program list for one channel. The channel code comes from toChannelCode, so an
     * unsupported type throws before the request is sent.
     */
    public static void fetchOnDemandData(Context context, MediaType type, ViewAliveCheck checkEntity, SuccessCallback<List<ProgramSummary>> successCallback, ErrorCallback<Exception> errorCallback)
    {
        HashMap<String, String> values = new HashMap<>();
        values.put("method", "appController");
        values.put("reqId", "CUB001S");
        values.put("channel", toChannelCode(type));


        HttpRequests.httpGetRequest(context, "https://broadcaster.example/app2.do", values, new HttpTask.HttpCallback()
        {
            @Override
            public void success(String response) throws JSONException
            {
                List<ProgramSummary> summaries = new ArrayList<>();
                // The reply must be a JSON array of objects, each holding programTitle, programId,
                // programTableId and channel. getString throws JSONException on a missing key, and
                // that exception leaves success() so neither callback here runs. The summaries
                // keep the array's order.
                JSONArray array = new JSONArray(response);
                int size = array.length();

                for (int i = 0; i < size; i++)
                {
                    JSONObject jso = array.getJSONObject(i);

                    ProgramSummary summary = new ProgramSummary();
                    summary.setTitle(jso.getString("programTitle"));
                    summary.setProgramId(jso.getString("programId"));
                    summary.setProgramTableId(jso.getString("programTableId"));
                    summary.setChannel(jso.getString("channel"));

                    summaries.add(summary);
                }

                successCallback.onSuccess(summaries);
            }

            @Override
            public void fail()
            {
                errorCallback.onFailed(new Exception("Unknown"));
            }
        }, checkEntity);
    }

    /**
     * Fetches accident rows from the open-data XML service with no extra query parameters; all
     * parsing happens in parseAccidents.
     */
    public static void fetchTrafficBreakout(Context context, ViewAliveCheck checkEntity, SuccessCallback<List<TrafficAccident>> successCallback, ErrorCallback<Exception> errorCallback)
    {
        String url = "https://openapi.seoul.go.kr:8088/YOUR_API_KEY/xml/AccInfo/1/50/";

        HttpRequests.httpGetRequest(context, url, new HashMap<String, String>(), new HttpTask.HttpCallback()
        {
            @Override
            public void success(String response)
            {
                List<TrafficAccident> accidents = parseAccidents(response);

                // A null list means parsing failed and becomes an Unparsable error, while an empty
                // list still counts as a success.
                if (accidents != null) successCallback.onSuccess(accidents);
                else errorCallback.onFailed(new Exception("Unparsable"));
            }

            @Override
            public void fail()
            {
                errorCallback.onFailed(new Exception("Unknown"));
            }
        }, checkEntity);
    }

    public static void fetchTrafficInfo(Context context, ViewAliveCheck checkEntity, SuccessCallback<List<TrafficItem>> successCallback, ErrorCallback<Exception> errorCallback)
    {
        HashMap<String, String> values = new HashMap<>();
        values.put("method", "appController");
        values.put("reqId", "CEE001S");


        HttpRequests.httpGetRequest(context, "https://broadcaster.example/app2.do", values, new HttpTask.HttpCallback()
        {
            @Override
            public void success(String response)
            {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the element type TrafficItem, which Gson
                // needs to build a typed list instead of generic maps.
                Type listType = new TypeToken<List<TrafficItem>>()
                {
                }.getType();
                // Malformed JSON makes Gson throw out of success(), so neither callback here runs
                // in that case.
                List<TrafficItem> trafficInfo = gson.fromJson(response, listType);

                successCallback.onSuccess(trafficInfo);
            }

            @Override
            public void fail()
            {
                errorCallback.onFailed(new Exception("UnKnown"));
            }
        }, checkEntity);
    }

    /**
     * Sends a GET request: area, birth and sex are each encoded with Uri.encode and placed in the
     * query string, and no parameter map is passed. The raw reply string goes to the success
     * callback.
     */
    public static void postBasicMemberInfo(Context context, String area, String birth, String sex, SuccessCallback<String> successCallback, ErrorCallback<Exception> errorCallback)
    {
        HttpRequests.httpGetRequest(context,
                String.format("https://m.broadcaster.example/app/member/memberBasicInfo.do?area=%s&birth=%s&sex=%s", Uri.encode(area), Uri.encode(birth), Uri.encode(sex)),
                null, new HttpTask.HttpCallback()
                {
                    @Override
                    public void success(String response)
                    {
                        successCallback.onSuccess(response);
                    }

                    @Override
                    public void fail()
                    {
                        errorCallback.onFailed(new Exception("Unknown"));
                    }
                }, true);
    }

    /**
     * Posts a new comment for a program. The channel comes from toChannelCode, so EFM is accepted
     * here even though fetchComment rejects it. The user id and nickname are read from PrefStore
     * at call time, and the server's raw reply is passed to the success callback without
     * inspection.
     */
    public static void postComment(Context context, MediaType type, String requestMessage, String programCode, SuccessCallback<String> successCallback, ErrorCallback<Exception> errorCallback)
    {
        String channel = toChannelCode(type);

        HashMap<String, String> values = new HashMap<>();
        values.put("method", "appController");
        values.put("reqId", "CUD001I");
        values.put("channel", channel);
        values.put("userId", PrefStore.getUserId(context));
        values.put("contents", requestMessage);
        values.put("programId", programCode);
        values.put("userNick", PrefStore.getUserNick(context));


        // The comment server's address can be set with -Dtbs.comment.host (a host or host:port).
        HttpRequests.httpPostRequest(context, "http://" + System.getProperty("tbs.comment.host", "203.0.113.54") + "/CUD001I.jsp?", values, new HttpTask.HttpCallback()
        {
            @Override
            public void success(String response)
            {
                successCallback.onSuccess(response);
            }

            @Override
            public void fail()
            {
                errorCallback.onFailed(new Exception("Unknown"));
            }
        }, true);
    }

    /**
     * Sends the stored user id to the server and returns the raw reply unparsed; interpreting it
     * is left to the caller.
     */
    public static void queryBlockUser(Context context, SuccessCallback<String> successCallback, ErrorCallback<Exception> errorCallback)
    {
        HashMap<String, String> values = new HashMap<>();
        values.put("method", "appController");
        values.put("reqId", "CHB001S");
        values.put("userId", PrefStore.getUserId(context));

        HttpRequests.httpGetRequest(context, "https://broadcaster.example/app2.do", values, new HttpTask.HttpCallback()
        {
            @Override
            public void success(String response)
            {
                successCallback.onSuccess(response);
            }

            @Override
            public void fail()
            {
                errorCallback.onFailed(new Exception("Unknown"));
            }
        }, true);
    }
}
