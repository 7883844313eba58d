/*
 * Abstract message client that opens a session by sending a begin-session control message, then
 * reads replies on a background thread and hands them to a registered callback. Subclasses supply
 * the transport through connect, sendMsg(Message), readMsg and cleanUp, and initClient sends at
 * once, so the transport must be usable first. The first message read sets the session id, and the
 * session lasts until readMsg returns null. Tag changes are kept in _tags and, while a session
 * exists, also sent as update-client commands.
 */
package com.dalnorix.sdk.msg;

import com.alibaba.fastjson.JSON;
import com.britenia.message.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public abstract class MsgClient extends RuleConstant {
    public static final int FLAG_COMMAND = 8192;
    public static final int FLAG_FEEDBACK = 512;
    public static final int FLAG_INTERNAL = 2048;
    public static final int FLAG_NOTIFY = 4096;
    public static final int FLAG_OBSERVER_MESSAGE = 65536;
    public static final int FLAG_RESEND = 1024;
    /**
     * Control-message ids, each the Base64 text of sixteen bytes where only the last byte differs;
     * incoming ids are matched against them in _onMessageArrival.
     */
    private static final String BEGIN_SESSION;
    private static final String END_SESSION;
    private static final String ERROR;
    private static final String REDIRECT;
    private static final String RETRACT;
    private static final String SYNC_MESSAGE;
    private static final String UPDATE_CLIENT;
    protected MsgCallback _callback;
    protected String _id;
    /**
     * Null means no session; it is written by initClient and the reader thread and read by
     * senders, hence volatile so each thread sees the latest value.
     */
    protected volatile String _sessionId;
    /**
     * initClient hands this same map object to the begin-session message, so tags set before
     * connecting travel with it.
     */
    protected HashMap<String, String> _tags = new HashMap<>();

    static {
        Base64 encoder = Base64.getEncoder();
        BEGIN_SESSION = encoder.encodeToString(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
        END_SESSION = encoder.encodeToString(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2});
        SYNC_MESSAGE = encoder.encodeToString(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3});
        UPDATE_CLIENT = encoder.encodeToString(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4});
        ERROR = encoder.encodeToString(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5});
        REDIRECT = encoder.encodeToString(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6});
        RETRACT = encoder.encodeToString(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7});
    }

    /**
     * Clears the session, makes a fresh client id and sends the begin-session message before
     * starting the reader thread, which treats the first message it reads as the session reply.
     */
    protected void initClient() {
        this._sessionId = null;
        this._id = initClientID();
        // _id must be set before this call because createMessage copies it into the source field;
        // _sid is null here since the session was just cleared.
        InternalMessage begin_msg = createMessage(BEGIN_SESSION);
        begin_msg._tags = this._tags;
        begin_msg._lastMsg = getLastMessageID();
        sendMsg(begin_msg);
        new Thread() {
            @Override
            public void run() {
                MsgClient.this._workerRun();
            }
        }.start();
    }

    /**
     * Runs on the reader thread: a null first read reports session failure, otherwise the first
     * message's session id opens the session and each later message is dispatched until a read
     * returns null.
     */
    private void _workerRun() {
        Message msg = readMsg();
        if (msg == null) {
            _onCreateSessionFailed();
            return;
        }
        this._sessionId = msg.getSessionId();
        _onConnectionEstablished();
        while (_isSessionReady()) {
            Message next = readMsg();
            if (next == null) {
                _onConnectionLost();
                // Clearing the id ends the loop and makes addTags fall back to local-only updates.
                this._sessionId = null;
                return;
            }
            _onMessageArrival(next);
        }
    }

    private boolean _isSessionReady() {
        return this._sessionId != null;
    }

    private void _onMessageArrival(Message msg) {
        String id = msg.getID();
        // internal control messages carry ids made of zero bytes plus a small code
        if (!id.startsWith("AAAAAAAAAAAA")) {
            // Ordinary messages with a positive CSeq are dropped instead of reaching the callback.
            if (msg.getCSeq() > 0) {
                return;
            }
            MsgCallback callback = this._callback;
            if (callback != null) {
                try {
                    callback.onMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (id.equals(RETRACT)) {
            _onRetractMessage(msg);
        }
    }

    private void _onRetractMessage(Message msg) {
        try {
            MsgCallback callback = this._callback;
            if (callback != null) {
                // The body is parsed as a JSON array of strings; a parse failure is caught below
                // and only printed, so the callback is skipped.
                callback.onRetractMessage(msg.getSrc(), JSON.parseArray(msg.getBody(), String.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _onConnectionEstablished() {
        try {
            MsgCallback callback = this._callback;
            if (callback != null) {
                callback.onConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _onCreateSessionFailed() {
        try {
            MsgCallback callback = this._callback;
            if (callback != null) {
                callback.onError(-1, "create session failed!");
            }
            // cleanUp shares the try block with the callback, so if onError throws, cleanUp does
            // not run.
            cleanUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _onConnectionLost() {
        try {
            MsgCallback callback = this._callback;
            if (callback != null) {
                callback.onDisconnected();
            }
            cleanUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void cleanUp();

    public abstract boolean connect(String str, int i);

    /**
     * By default the begin-session message carries no last-message id; subclasses can override
     * this to resume from a known message.
     */
    protected String getLastMessageID() {
        return null;
    }

    public abstract Message readMsg();

    public abstract boolean sendMsg(Message message);

    private InternalMessage createMessage(String ID) {
        InternalMessage msg = new InternalMessage();
        msg._sid = this._sessionId;
        msg._src = this._id;
        msg._id = ID;
        return msg;
    }

    private InternalMessage createMessage() {
        return createMessage(null);
    }

    /**
     * Hashes 64 random bytes, seeded from System.nanoTime, with MD5 and Base64-encodes the digest;
     * returns null if MD5 is unavailable.
     */
    public String initClientID() {
        byte[] data = new byte[64];
        Random random = new Random();
        random.setSeed(System.nanoTime());
        random.nextBytes(data);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            return Base64.getEncoder().encodeToString(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean sendMsg(String body) {
        InternalMessage msg = createMessage();
        msg._body = body;
        return sendMsg(msg);
    }

    public boolean sendMsg(String body, Rule rules) {
        InternalMessage msg = createMessage();
        msg._body = body;
        msg._rules = rules;
        return sendMsg(msg);
    }

    public boolean replyMsg(String body, Message reply_to) {
        InternalMessage msg = createMessage();
        msg._body = body;
        msg._rules = R("@0", reply_to.getSrc());
        return sendMsg(msg);
    }

    public boolean addTag(String tag, String value) {
        return addTags(tag, value);
    }

    public boolean removeTag(String tag) {
        return addTags(tag, null);
    }

    /**
     * Takes alternating tag and value arguments, where a null value removes the tag. With a
     * session open it updates _tags and sends one UPDATE_CLIENT command, addressed to this
     * client's own id, that lists only real changes; otherwise it only updates _tags. It returns
     * true either way.
     */
    public boolean addTags(String... tags) {
        if (_isSessionReady()) {
            InternalMessage msg = createMessage(UPDATE_CLIENT);
            msg._flag = FLAG_COMMAND;
            msg._tags = new HashMap<>();
            msg._rules = R("@0", getID());
            HashMap<String, String> new_tags = msg._tags;
            int i = 0;
            // An odd trailing argument is ignored: with three arguments the loop runs only while i
            // < 2, so just the first pair is handled. Null or empty tag names are skipped.
            while (i < tags.length - 1) {
                String t = tags[i];
                String v = tags[i + 1];
                if (!(t == null || t.isEmpty())) {
                    if (v == null) {
                        // A removal is sent as the tag with a null value, and only if the tag was
                        // present.
                        if (this._tags.remove(t) != null) {
                            new_tags.put(t, v);
                        }
                    } else {
                        // Setting a tag to its current value sends nothing for it, because put
                        // returns the old value and the pair is added only when the two differ.
                        String ov = this._tags.put(t, v);
                        if (!v.equals(ov)) {
                            new_tags.put(t, v);
                        }
                    }
                }
                i += 2;
            }
            sendMsg(msg);
            return true;
        }
        int i = 0;
        while (i < tags.length - 1) {
            String t = tags[i];
            String v = tags[i + 1];
            if (!(t == null || t.isEmpty())) {
                if (v == null) {
                    this._tags.remove(t);
                } else {
                    this._tags.put(t, v);
                }
            }
            i += 2;
        }
        return true;
    }

    public String getSessionID() {
        return this._sessionId;
    }

    public String getID() {
        return this._id;
    }

    public String getTag(String tag) {
        return this._tags.get(tag);
    }

    public void setMessageHandler(MsgCallback handler) {
        this._callback = handler;
    }

    /**
     * Called from the reader thread; the int results are not read here, and no method in this
     * class calls onTagsChanged.
     */
    public interface MsgCallback {
        int onConnected();

        int onDisconnected();

        int onError(int code, String message);

        int onMessage(Message message);

        int onRetractMessage(String src, List<String> list);

        int onTagsChanged(HashMap<String, String> tags);
    }

    public static Rule R(String tag, int flags, String tag_rule) {
        return Rule.Build(tag, flags, tag_rule);
    }

    public static Rule R(String tag, String tag_rule) {
        return Rule.Build(tag, tag_rule);
    }

    public static Rule R(String tag) {
        return Rule.Build(tag);
    }
}
