/*
 * Sends ad-tracking URLs for a stream as playback reaches ad milestones. onUnknownTag turns
 * playlist tag lines into tracking commands and queues them in mCMDs, keyed by sequence index.
 * onID3DataStream reads a plist cue from ID3 data and maps it to a stage from 0 (start) to 4
 * (complete). findNeedPostUri then picks the matching queued command and collects the URLs of
 * every stage up to that one that has not been sent yet. Each URL goes in a Message to a handler
 * on a background HandlerThread, which issues an HTTP GET; mCMDs and the per-command sent flags
 * are guarded by the instance lock.
 */
package com.garlavo.media.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DoubleClickManager implements NeuPlayer.OnDoubleClickManagerListener {

    /**
     * Tag prefixes. The text after the TRACK prefix has the form "event=URL", and the text after
     * the AD-ID prefix is read as a long.
     */
    private static String EXT_X_CST_TRACK = "#EXT-X-CST-TRACK:";
    private static String EXT_X_CST_AD_ID = "#EXT-X-CST-AD-ID:";

    /**
     * Event prefixes matched against the text after EXT_X_CST_TRACK; the rest, trimmed, is stored
     * as that event's URL, so "#EXT-X-CST-TRACK:start= U" adds "U" to the start list.
     */
    private static String CMD_IMPRESSION = "Impression=";
    private static String CMD_CREATIVEVIEW = "creativeView=";


    private static String CMD_START = "start=";
    private static String CMD_FIRSTQUARTILE = "firstQuartile=";
    private static String CMD_MIDPOINT = "midpoint=";
    private static String CMD_THIRDQUARTILE = "thirdQuartile=";
    private static String CMD_COMPLETE = "complete=";

    /**
     * Impression list most recently queued for posting. It is compared by identity, not content,
     * so it only suppresses a second post of the very same list object.
     */
    private List<String> preImpression = new ArrayList<String>();

    /**
     * Pending commands in arrival order. findNeedPostUri relies on sequenceIndex rising along this
     * list, because it stops scanning at the first larger index.
     */
    private List<DataType.DoubleClickCMD> mCMDs = new ArrayList<DataType.DoubleClickCMD>();

    /**
     * Created in start(). postUrl uses the client only on the DoubleClick thread, through
     * mHandler.
     */
    private HttpClient mHttpClient = null;
    private Handler mHandler = null;

    private HandlerThread mDoubleClickThread = null;

    /**
     * Every object is created only while mHttpClient is null, so repeated calls do nothing. The
     * handler is bound to the new thread's looper, so postUrl runs off the caller's thread, and
     * messages without a "uri" string are ignored.
     */
    public void start() {
        if (mHttpClient == null) {
            mHttpClient = new DefaultHttpClient();
            if (mDoubleClickThread == null) {
                mDoubleClickThread = new HandlerThread("DoubleClick");
                mDoubleClickThread.start();
                if (mHandler == null) {
                    mHandler = new Handler(mDoubleClickThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            Bundle bundle = msg.getData();
                            String uri = bundle.getString("uri");
                            if (uri != null) {
                                postUrl(uri);
                            }
                        }
                    };
                }
            }
        }
    }

    /**
     * Quitting the looper ends the thread, and messages still queued are not delivered.
     */
    public void stop() {
        if (mDoubleClickThread != null) {
            mDoubleClickThread.quit();
        }
    }

    /**
     * Runs on the DoubleClick thread. Every failure is only logged, and the response body is read
     * just for logging, or discarded on other statuses so that the connection is released.
     */
    private void postUrl(String uri) {
        NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager URI = " + uri);
        try {
            HttpGet httpGet = new HttpGet(uri);
            HttpResponse httpResponse = mHttpClient.execute(httpGet);
            // Only 200 counts as success; any other status, including other 2xx codes, takes the
            // failure branch.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream is =httpResponse.getEntity().getContent();
                String response = convertStreamToString(is);
                NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager,post successed");
                NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager,Response = " + response);
            } else {
                NLog.log(4, "ET_DOUBLE_CLICK @DoubleClickManager,post failed " + httpResponse.getStatusLine().getStatusCode());
                NLog.log(4, "ET_DOUBLE_CLICK @DoubleClickManager,StatusCode = " + httpResponse.getStatusLine().getStatusCode());
                EntityUtils.consume(httpResponse.getEntity());
            }
        } catch (Exception e) {
            NLog.exception(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads in the platform default charset, line by line, ending each line with "\n", so a last
     * line without a terminator gains one. On IOException it returns the text read so far, and the
     * stream is closed in every case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Builds one command from the tag lines of one sequence index. The command is kept only if at
     * least one TRACK tag was seen, even one with an unknown event, so an AD-ID tag alone adds
     * nothing.
     */
    public void onUnknownTag(DataType.UnKnownTag tags) {
        NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager onUnknownTag");
        boolean isValid = false;
        DataType.DoubleClickCMD doubleClickCMD = new DataType.DoubleClickCMD();
        doubleClickCMD.sequenceIndex = tags.sequenceIndex;
        Iterator<String> iter = tags.tags.iterator();
        while (iter.hasNext()) {
            String tag = iter.next();
            if (tag.startsWith(EXT_X_CST_TRACK)) {
                isValid = true;
                // The trimmed remainder is checked against each event prefix in turn, and the
                // first match wins.
                String code = tag.substring(EXT_X_CST_TRACK.length()).trim();
                if (code.startsWith(CMD_START)) {
                    doubleClickCMD.start.add(code.substring(CMD_START.length()).trim());
                } else if (code.startsWith(CMD_FIRSTQUARTILE)) {
                    doubleClickCMD.firstQuartile.add(code.substring(CMD_FIRSTQUARTILE.length()).trim());
                } else if (code.startsWith(CMD_MIDPOINT)) {
                    doubleClickCMD.midpoint.add(code.substring(CMD_MIDPOINT.length()).trim());
                } else if (code.startsWith(CMD_THIRDQUARTILE)) {
                    doubleClickCMD.thirdQuartile.add(code.substring(CMD_THIRDQUARTILE.length()).trim());
                } else if (code.startsWith(CMD_COMPLETE)) {
                    doubleClickCMD.complete.add(code.substring(CMD_COMPLETE.length()).trim());
                } else if (code.startsWith(CMD_IMPRESSION)) {
                    doubleClickCMD.impression.add(code.substring(CMD_IMPRESSION.length()).trim());
                } else if (code.startsWith(CMD_CREATIVEVIEW)) {
                    doubleClickCMD.creativeView.add(code.substring(CMD_CREATIVEVIEW.length()).trim());
                } else {
                    NLog.log(3, "ET_DOUBLE_CLICK @DoubleClickManager,Unknown tag:" + tag);
                }

            } else if (tag.startsWith(EXT_X_CST_AD_ID)) {
                // If several AD-ID tags appear, the last one wins.
                doubleClickCMD.adID = Util.String2long(tag.substring(EXT_X_CST_AD_ID.length()).trim());
            } else {
                NLog.log(3, "ET_DOUBLE_CLICK @DoubleClickManager,Unknown tag:" + tag);
            }
        }
        // The cap applies once more than 20 commands are stored. The 22nd valid command clears the
        // queue and is itself dropped, and the next one starts a fresh queue.
        if (isValid) {
            synchronized (this) {
                if (mCMDs.size() > 20) {
                    NLog.log(3, "ET_DOUBLE_CLICK @DoubleClickManager too many post uris,drop them");
                    mCMDs.clear();
                } else {
                    mCMDs.add(doubleClickCMD);
                }
            }
        }
    }

    /**
     * Decodes only the first length bytes as UTF-8. A null or zero-size array returns at once, and
     * a failed decode is only printed.
     */
    public void onID3DataStream(byte[] userData, int length, long sequenceIndex) {
        NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager onID3DataStream");
        if (userData == null || userData.length <= 0) {
            return;
        }
        try {
            String dataString = new String(userData, 0, length, "UTF-8");
            String dataStr = PListUtil.filterPListData(dataString);
            if( dataStr.isEmpty()  ) {
                return;
            }
            Array array = PListUtil.findPlist( PListUtil.parse( dataStr ) );

            // adID stays -1 here and is passed on as is.
            long adID = -1;
            int process = -1;
            if( array != null ) {
                int count = array.size();

                // The loop stops at the first dict whose cueType is start, stop or keep, or at one
                // missing a cueType. Dicts with any other cue type are skipped.
                for (int i = 0; i < count; i++) {
                    Dict dict = (Dict) array.get(i);
                    Map<String, PListObject> map = dict.getConfigMap();
                    PListObject pListObject = map.get("cueType");
                    if (pListObject == null) {
                        NLog.log(4, "ET_DOUBLE_CLICK @DoubleClickManager,cueType is null");
                        break;
                    }
                    // Assumes cueType holds a plist string; a different plist type would fail this
                    // cast.
                    String cueType = ((com.longevitysoft.android.xml.plist.domain.String) pListObject).getValue();
                    if (cueType == null) {
                        NLog.log(4, "ET_DOUBLE_CLICK @DoubleClickManager,PListObject.getValue() is null");
                        break;
                    }

                    if (!cueType.isEmpty() && "start".equalsIgnoreCase(cueType)) {
                        NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager,ID3 Start");
                        process = 0;
                        break;
                    } else if (!cueType.isEmpty() && "stop".equalsIgnoreCase(cueType)) {
                        NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager,ID3 Stop");
                        process = 4;
                        break;
                    } else if (!cueType.isEmpty() && "keep".equalsIgnoreCase(cueType)) {
                        // For keep, the elapsed fraction is (duration - timeLeft) / duration, in
                        // floating point because of the cast. With duration 30 and timeLeft 20 it
                        // gives 0.333, so stage 1; with timeLeft 5 it gives 0.833, so stage 3.
                        // Below 0.25, at 1.0 or above, or with duration 0, process stays -1.
                        int timeLeft = ((com.longevitysoft.android.xml.plist.domain.Integer) map.get("timeLeft")).getValue();
                        int duration = ((com.longevitysoft.android.xml.plist.domain.Integer) map.get("duration")).getValue();
                        if (duration != 0) {
                            double c = (double) (duration - timeLeft) / duration;
                            if (c >= 0.25d && c < 0.5d) {
                                NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager,ID3 1/4");
                                process = 1;
                                break;
                            } else if (c >= 0.5d && c < 0.75d) {
                                NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager,ID3 1/2");
                                process = 2;
                                break;
                            } else if (c >= 0.75d && c < 1.0d) {
                                NLog.log(2, "ET_DOUBLE_CLICK @DoubleClickManager,ID3 3/4");
                                process = 3;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // Nothing is posted when the sequence index is unknown (-1) or no stage was found.
            // Otherwise each URL becomes its own message, sent in the order findNeedPostUri
            // returned them.
            if( sequenceIndex != -1  && process != -1) {
                Vector<String> uriList = findNeedPostUri(sequenceIndex, adID, process);
                for (int i = 0; i < uriList.size(); i++) {
                    String uri = uriList.get(i);
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", uri);
                    msg.setData(bundle);
                    // Posting happens on the DoubleClick thread, so start() must have created
                    // mHandler before ID3 data is delivered.
                    mHandler.sendMessage(msg);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the last queued command whose sequenceIndex is at or below uriIndex. It gathers that
     * command's unsent URLs for every stage up to process, marks those stages sent, and trims
     * older commands, all under the same lock that onUnknownTag uses.
     */
    private Vector<String> findNeedPostUri (long uriIndex , long adID , int process) {
        Vector<String> postUris = new Vector<String>();
        synchronized (this) {

            int i = 0;
            int needUriIndex = -1;

            // With queued indexes 5, 8 and 12 and uriIndex 10, the scan stops at 12 and
            // needUriIndex is 1. With uriIndex 3 no command matches and the result is empty.
            for (i = 0; i < mCMDs.size(); ++i) {
                if( mCMDs.get(i).sequenceIndex <= uriIndex ) {
                    needUriIndex = i;
                } else {
                    break;
                }
            }

            if( needUriIndex != -1 ) {
                // Entered at the first stage, each stage falls through so that any earlier, unsent
                // trackers are posted too, up to the stage that process names
                switch (0) {
                    // Stage 0 queues impression, then creativeView, then start. For a fresh
                    // command with process 2, the order is those three, then firstQuartile, then
                    // midpoint, and three flags are set.
                    case 0:
                        if( process >= 0) {
                            if( ! mCMDs.get(needUriIndex).isStartSend ) {

                                List<String> impression = mCMDs.get(needUriIndex).impression;
                                // The impression is skipped only when this exact list object was
                                // queued last; the start flag still blocks repeats for the same
                                // command.
                                if( impression != preImpression ) {
                                    for( i = 0 ; i < impression.size() ; i++ ) {
                                        postUris.add(impression.get(i));
                                    }
                                    preImpression = impression ;
                                }
                                List<String> creativeView = mCMDs.get(needUriIndex).creativeView;
                                for( i = 0 ; i < creativeView.size() ; i++ ) {
                                    postUris.add(creativeView.get(i));
                                }
                                List<String> start = mCMDs.get(needUriIndex).start;
                                for( i = 0 ; i < start.size() ; i++ ) {
                                    postUris.add(start.get(i));
                                }
                                // The flag is set even when the lists are empty, so a stage is
                                // never gathered twice for this command.
                                mCMDs.get(needUriIndex).isStartSend = true ;
                            }
                        }
                    case 1:
                        if( process >= 1) {
                            if( ! mCMDs.get(needUriIndex).isFirstQuartileSend ) {
                                List<String> firstQuartile = mCMDs.get(needUriIndex).firstQuartile;
                                for( i = 0 ; i < firstQuartile.size() ; i++ ) {
                                    postUris.add(firstQuartile.get(i));
                                }
                                // Each later stage follows the same pattern: it is gathered once,
                                // then marked sent.
                                mCMDs.get(needUriIndex).isFirstQuartileSend = true ;
                            }
                        }
                    case 2:
                        if (process >= 2) {
                            if( ! mCMDs.get(needUriIndex).isMidPointSend ) {
                                List<String> midpoint = mCMDs.get(needUriIndex).midpoint;
                                for( i = 0 ; i < midpoint.size() ; i++ ) {
                                    postUris.add(midpoint.get(i));
                                }
                                mCMDs.get(needUriIndex).isMidPointSend = true ;
                            }
                        }
                    case 3:
                        if( process >= 3) {
                            if( ! mCMDs.get(needUriIndex).isThirdQSend ) {
                                List<String> thirdQuartile = mCMDs.get(needUriIndex).thirdQuartile;
                                for( i = 0 ; i < thirdQuartile.size() ; i++ ) {
                                    postUris.add(thirdQuartile.get(i));
                                }
                                mCMDs.get(needUriIndex).isThirdQSend = true ;

                            }
                        }
                    case 4:
                        if( process >= 4) {
                            if( ! mCMDs.get(needUriIndex).isCompleteSend ) {
                                List<String> complete = mCMDs.get(needUriIndex).complete;
                                for( i = 0 ; i < complete.size() ; i++ ) {
                                    postUris.add(complete.get(i));
                                }
                                // Stage 4 is reached only by a stop cue, because keep cues yield
                                // at most stage 3.
                                mCMDs.get(needUriIndex).isCompleteSend = true ;
                            }
                        }
                    default:
                        break;
                }

                // Drop the commands that precede the current one
                for( i = needUriIndex ; i > 0 ; --i ) {
                    // Removing needUriIndex entries from the head leaves the chosen command at
                    // index 0, with its flags, for later cues. For example, index 2 removes two
                    // commands.
                    if( ! mCMDs.isEmpty() ) {
                        mCMDs.remove(0);
                    }

                }


            }
        }

        // The result is empty when no command qualifies or when every requested stage was already
        // sent.
        return postUris;
    }
}
