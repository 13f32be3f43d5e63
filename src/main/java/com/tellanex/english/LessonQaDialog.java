/*
 * Runs a timed spoken question-and-answer session about one article in a full-screen dialog,
 * backed by a realtime voice connection. Setup goes show, then start (login, passage, backend and
 * microphone checks plus a confirmation), then connect (a login check on a background thread),
 * then connectAuthorized, which opens the transport. Server messages arrive in event, which fills
 * the AI bubble, plays PCM audio and closes turns through replyFinished. Answers are recorded
 * while the hold button is pressed and streamed from a single worker thread. A generation counter,
 * bumped on each session start and in end, lets late callbacks see that their session is gone, and
 * each turn is saved to the local store as it happens.
 */
package com.tellanex.english;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives transport callbacks (opened, event, failed) and owns the dialog views, the session
 * flags and the local record; all flag changes except the worker's reads happen on the activity
 * handler thread.
 */
final class LessonQaDialog implements LessonQaClient.Listener {
    /**
     * Factory for the transport, so a different transport can be supplied before connectAuthorized
     * runs; the default builds a LessonQaClient.
     */
    interface Connector{LessonQaTransport create(LessonQaClient.Listener listener);}
    /**
     * Request code passed to requestPermissions when the microphone is not yet granted.
     */
    static final int MIC_PERMISSION=43;
    final MainActivity activity;
    final Article article;
    final LessonQaStore store;
    /**
     * A single thread keeps answer uploads in submission order and off the main thread; close
     * shuts it down with shutdownNow.
     */
    final ExecutorService worker=Executors.newSingleThreadExecutor();
    Connector connector=LessonQaClient::new;
    final Dialog dialog;
    /**
     * Snapshot of article playback taken at construction; close compares the live instance and its
     * control revision against these fields before resuming it.
     */
    final PlaybackService original;
    final boolean resume;
    final long revision;
    final AudioManager manager;
    final AudioFocusRequest focus;
    LessonQaTransport client;
    LessonQaSpeaker speaker;
    PracticeRecorder recorder;
    TextView clock,status,liveText;
    LinearLayout log;
    ScrollView scroll;
    Button start,hold,hint,explain,next,stopReply;
    JSONObject record;
    File recording;
    /**
     * Read by the upload worker between chunks, so it is volatile.
     */
    volatile boolean active;
    /**
     * ready means setup finished; responding covers an AI turn until both serverDone and audioDone
     * are set; waitingCommit covers an answer still being uploaded; allowResume and suspended
     * decide whether close resumes article playback.
     */
    boolean closed,ready,responding,waitingCommit,stoppedReply,serverDone,audioDone,seenAudio,suspended,allowResume=true,cancelGesture,heldFocus,registered;
    /**
     * Captured as a token by async work; any mismatch later means end ran or a new session
     * started, so the work drops its result.
     */
    volatile int generation;
    long started,recordStarted;
    String itemId="",userItemId="",sessionModel="gemini-3.8-live";
    final StringBuilder inputTranscript=new StringBuilder(),transcript=new StringBuilder();
    float downY;
    /**
     * The timeout ends the session when no progress is seen for 45 seconds; tick refreshes the
     * clock every 250 ms.
     */
    final Runnable timeout=()->end("服务响应超时，文字记录已保留。请重新开始。"),tick=new Runnable(){
        @Override public void run(){
            if(!active||closed)return;
            // Example: 125000 ms elapsed gives 125000/60000 = 2 and 125 % 60 = 5, shown as "02:05
            // / 05:00".
            long elapsed=SystemClock.elapsedRealtime()-started;clock.setText(String.format(Locale.US,"%02d:%02d / 05:00",elapsed/60000,elapsed/1000%60));
            // At 300000 ms (five minutes) the session ends; a recording held for 60 seconds or
            // more is passed to finishAnswer with cancel true, so it is discarded rather than
            // sent.
            if(elapsed>=300000)end("本轮 5 分钟练习已结束。");else{if(recorder!=null&&SystemClock.elapsedRealtime()-recordStarted>=60000)finishAnswer(true);activity.handler.postDelayed(this,250);}
        }
    };

    /**
     * Registered in the app's listener list in show and removed in close, so playback changes are
     * checked only while the dialog lives.
     */
    final Runnable playbackChanged=this::checkPlayback;
    /**
     * Fires when audio output becomes noisy, as when headphones are unplugged, and ends the
     * session.
     */
    final BroadcastReceiver noisy=new BroadcastReceiver(){
        @Override public void onReceive(Context context,Intent intent){end("音频设备已变化，练习已结束。");}
    };
    LessonQaDialog(MainActivity activity,Article article){
        this.activity=activity;this.article=article;store=new LessonQaStore(activity);
        // Article playback that was wanted is paused so it does not play over the session; resume
        // records that it should be restarted on close.
        original=PlaybackService.instance;resume=original!=null&&original.wanted;if(resume)original.pause();
        revision=original==null?0:original.controlRevision;manager=activity.getSystemService(AudioManager.class);
        // Transient focus; any negative focus change means focus was lost, and the session ends
        // rather than pausing.
        focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(WordDialog.attributes()).setOnAudioFocusChangeListener(change->{if(change<0)end("音频被其他应用占用，练习已结束。");},activity.handler).build();
        // Dismissing the dialog by any route goes through close, which is guarded by closed so a
        // repeated dismiss does nothing.
        dialog=new Dialog(activity);dialog.setCanceledOnTouchOutside(false);dialog.setOnDismissListener(d->close());
    }

    /**
     * Builds the layout, then registers the playback listener and the noisy receiver; registered
     * tells close whether unregisterReceiver is needed.
     */
    void show(){
        LinearLayout root=activity.column();root.setPadding(activity.dp(20),activity.dp(16),activity.dp(20),activity.dp(16));root.setBackground(EchoUi.background());EchoUi.round(activity,root);
        LinearLayout header=activity.row();UiIcon back=new UiIcon(activity,"back",0xff13232b);back.action("返回阅读",dialog::dismiss);header.addView(back,new LinearLayout.LayoutParams(activity.dp(44),activity.dp(44)));header.addView(EchoUi.eyebrow(activity,"ECHO TALK"),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button records=activity.button("问答记录",false,this::history);header.addView(records);root.addView(header);
        activity.gap(root,14);root.addView(activity.bold(article.title,20,0xff13232b));activity.gap(root,12);
        clock=activity.text("每轮最多 5 分钟",12,0xff7b8594);root.addView(clock);
        status=activity.text("AI 围绕当前课文提问。按住回答，松开发送，上滑取消。",14,0xff0ab58e);root.addView(LoadingUi.wrap(activity,status));
        scroll=new ScrollView(activity);log=activity.column();scroll.addView(log);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        start=button(root,"开始课文问答",true,this::start);hold=button(root,"按住回答",true,()->{});
        // The hold button records on press and sends on release; moving the finger more than 70 dp
        // upward flags the gesture as cancelled, and a system cancel always discards the
        // recording.
        hold.setOnTouchListener((v,event)->{switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN->{downY=event.getRawY();cancelGesture=false;beginAnswer();return true;}case MotionEvent.ACTION_UP->{finishAnswer(cancelGesture);return true;}case MotionEvent.ACTION_CANCEL->{finishAnswer(true);return true;}case MotionEvent.ACTION_MOVE->{if(recorder!=null){cancelGesture=downY-event.getRawY()>activity.dp(70);hold.setText(cancelGesture?"松开取消":"松开发送 · 上滑取消");}return true;}default->{return true;}}});
        // The helper row is built at the end of root, then moved to the index of the start button
        // so it sits above it; each child gets equal weight.
        LinearLayout row=new LinearLayout(activity);root.addView(row);hint=button(row,"提示一下",false,()->requestText("Please give me one short hint for the current question without revealing the answer."));explain=button(row,"中文解释",false,()->requestText("Please explain your current question briefly in Chinese, without giving away the answer."));next=button(row,"换个问题",false,()->requestText("Please ask a different comprehension question about this passage."));for(int i=0;i<row.getChildCount();i++)row.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));root.removeView(row);root.addView(row,root.indexOfChild(start));
        activity.gap(root,6);stopReply=button(root,"停止 AI 讲话",false,this::interruptReply);button(root,"结束练习",false,()->end("练习已结束，文字记录已保留。"));
        dialog.setContentView(root);dialog.show();dialog.getWindow().setLayout(-1,-1);
        activity.app.listeners.add(playbackChanged);
        // From API 33 the receiver must state its export flag, so the not-exported variant is used
        // there.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)activity.registerReceiver(noisy,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(noisy,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        registered=true;
        controls();
    }

    /**
     * Relies on addButton appending the new button as the last child of parent.
     */
    Button button(LinearLayout parent,String text,boolean primary,Runnable action){activity.addButton(parent,text,primary,action);return(Button)parent.getChildAt(parent.getChildCount()-1);}
    /**
     * The status spinner shows while connecting, while an answer uploads, or while a reply has
     * neither audio nor completion nor a stop; the answer and helper buttons work only when idle,
     * and helpers also need no active recording.
     */
    void controls(){
        LoadingUi.busy(status,active&&(!ready||waitingCommit||responding&&!seenAudio&&!serverDone&&!stoppedReply));if(hold==null)return;boolean idle=active&&ready&&!responding&&!waitingCommit;hold.setEnabled(idle);hold.setVisibility(active?View.VISIBLE:View.GONE);start.setVisibility(active?View.GONE:View.VISIBLE);hint.setEnabled(idle&&recorder==null);explain.setEnabled(idle&&recorder==null);next.setEnabled(idle&&recorder==null);stopReply.setEnabled(active&&responding&&!stoppedReply);stopReply.setVisibility(active&&responding?View.VISIBLE:View.GONE);
    }
    /**
     * Each failed precondition returns early; requireLogin and the permission request leave the
     * user to retry, and only the confirmation's positive button reaches connect.
     */
    void start(){if(closed||active)return;if(activity.requireLogin(this::start))return;try{LessonQaProtocol.passage(article);if(!BackendClient.configured(activity.app.secrets)){activity.message("需要配置","请在设置页连接 Echo 服务后再开始。");return;}}catch(Exception e){activity.message("无法开始","请检查课文长度和实时语音配置。");return;}if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},MIC_PERMISSION);return;}String endpoint="Echo 后端服务";new AlertDialog.Builder(activity).setTitle("开始课文问答？").setMessage("本轮会把当前课文和你发送的录音交给所配置的实时语音服务处理，可能产生 API 费用。\n\n服务："+endpoint+"\n每轮最多 5 分钟，按住录音，松开才发送；文字记录保存在本机。").setNegativeButton("取消",null).setPositiveButton("开始",(d,w)->connect()).show();}
    void permissionResult(boolean granted){status.setText(granted?"麦克风已允许，请点击开始课文问答。":"未允许麦克风，请授权后再试。");}

    /**
     * Verifies the login with a backend call before opening the realtime link; on success the
     * token is handed to connectAuthorized on the main thread.
     */
    void connect(){
        if(closed||active)return;
        if(activity.requireLogin(this::connect))return;
        start.setEnabled(false);status.setText("正在验证登录…");LoadingUi.busy(status,true);
        activity.app.auth.worker.execute(()->{
            try{
                BackendClient backend=new BackendClient(activity,activity.app.secrets);
                backend.json(backend.request("/v1/auth/me").get().build());
                String access=activity.app.auth.token();
                // The closed and active checks run again because the dialog may have closed or a
                // session started while the request was in flight.
                activity.handler.post(()->{if(closed||active)return;start.setEnabled(true);LoadingUi.busy(status,false);connectAuthorized(access);});
            }catch(Exception error){
                activity.handler.post(()->{if(closed)return;start.setEnabled(true);LoadingUi.busy(status,false);status.setText(CloudClient.error(error));activity.authFailure(error,this::connect);});
            }
        });
    }

    void connectAuthorized(String access){
        if(closed||active)return;
        try{
            // Playback started again after construction blocks the session instead of being paused
            // a second time.
            if(PlaybackService.instance!=null&&PlaybackService.instance.wanted){status.setText("请先暂停文章朗读，再开始问答。");return;}
            // Nothing is set up unless transient audio focus is granted; end only releases focus
            // when heldFocus is true.
            heldFocus=manager.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;if(!heldFocus){status.setText("暂时无法使用音频，请稍后再试。");return;}
            sessionModel=LessonQaProtocol.model(activity.app.secrets.get("geminiLiveModel","gemini-3.8-live"));record=store.create(article);record.put("model",sessionModel);store.save(record);log.removeAllViews();userItemId="";inputTranscript.setLength(0);active=true;suspended=false;ready=false;started=SystemClock.elapsedRealtime();generation++;client=connector.create(this);status.setText("正在连接实时语音服务…");controls();dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);String base=BackendClient.validateUrl(activity.app.secrets.get("backendUrl",""));client.connect(base.replace("https://", "wss://")+"/v1/realtime",access);activity.handler.post(tick);armTimeout();
        }catch(Exception e){end("无法连接，请检查后端配置、网络和课文长度。");return;}
    }
    /**
     * Removing before posting keeps a single pending timeout, so each call restarts the 45-second
     * window.
     */
    void armTimeout(){activity.handler.removeCallbacks(timeout);activity.handler.postDelayed(timeout,45000);}
    /**
     * The session configuration must be the first message after the socket opens; the server
     * answers with setupComplete.
     */
    @Override public void opened(){if(active){try{client.send(LessonQaProtocol.configuration(sessionModel));}catch(Exception e){failed("会话配置发送失败。");}}}
    /**
     * Any exception here, including the deliberate IOException when a transcript passes 16000
     * characters or audio arrives in an unsupported format, ends the session.
     */
    @Override public void event(JSONObject event){
        if(!active||closed)return;try{
            if(event.has("error")){end("实时服务拒绝了请求，请检查后端配置和额度。");return;}
            if(event.has("goAway")){end("Gemini 会话即将到期，文字记录已保留。请重新开始。");return;}
            // On the first setupComplete the AI bubble is opened with ask before the passage is
            // sent, so the model's opening question lands in that bubble.
            if(event.has("setupComplete")&&!ready){ready=true;ask();client.send(LessonQaProtocol.passage(article));return;}JSONObject content=event.optJSONObject("serverContent");if(content==null)return;
            // Input transcription is applied only while a voice answer owns userItemId; it
            // replaces that user turn's text in the record and in the bubble.
            JSONObject input=content.optJSONObject("inputTranscription");if(input!=null&&!userItemId.isEmpty()){inputTranscript.append(input.optString("text"));if(inputTranscript.length()>16000)throw new IOException();updateUser(userItemId,inputTranscript.toString());}
            // Events for the reply re-arm the timeout; an interrupted flag stops playback and
            // counts the audio as done.
            if(!responding)return;armTimeout();if(content.optBoolean("interrupted")){stoppedReply=true;if(speaker!=null){speaker.stop();speaker=null;}audioDone=true;}
            // Audio must be 16-bit PCM at 24000 Hz; the speaker is created on the first chunk with
            // the current generation, so its ended or failed callback from an old session is
            // ignored.
            if(!stoppedReply){JSONObject output=content.optJSONObject("outputTranscription");if(output!=null){transcript.append(output.optString("text"));if(transcript.length()>16000)throw new IOException();liveText.setText(transcript.toString());}JSONObject turn=content.optJSONObject("modelTurn");JSONArray parts=turn==null?null:turn.optJSONArray("parts");if(parts!=null)for(int i=0;i<parts.length();i++){JSONObject part=parts.optJSONObject(i);JSONObject data=part==null?null:part.optJSONObject("inlineData");if(data!=null){String mime=data.optString("mimeType");if(!mime.startsWith("audio/pcm")||!mime.contains("rate=24000"))throw new IOException("Unsupported audio format");if(speaker==null){int token=generation;speaker=new LessonQaSpeaker(new LessonQaSpeaker.Listener(){@Override public void ended(){if(token==generation&&active){audioDone=true;replyFinished();}}@Override public void failed(){if(token==generation)end("声音播放失败，文字记录已保留。");}});}seenAudio=true;controls();speaker.append(Base64.decode(data.getString("data"),Base64.DEFAULT));status.setText("AI 正在讲话，听完后按住回答");}}}
            // If a speaker is playing, end lets it drain and its ended callback sets audioDone;
            // otherwise audio counts as done at once.
            if(content.optBoolean("turnComplete")&&!serverDone){serverDone=true;if(speaker!=null&&!stoppedReply)speaker.end();else audioDone=true;replyFinished();}
        }catch(Exception e){end("实时响应处理失败，已有文字记录已保留。");}
    }
    /**
     * Resets the per-turn flags and transcript and adds a new AI bubble that event and
     * replyFinished write into.
     */
    void ask(){responding=true;stoppedReply=false;serverDone=false;audioDone=false;seenAudio=false;itemId="ai-"+UUID.randomUUID();transcript.setLength(0);liveText=activity.text("正在思考…",17,0xff13232b);activity.padding(liveText,16);liveText.setBackground(activity.shape(0xffffffff,18));log.addView(activity.text("AI",12,0xff0ab58e));log.addView(liveText);activity.gap(log,14);status.setText("AI 正在思考…");controls();armTimeout();scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));}
    /**
     * Completes a turn only when responding, serverDone and audioDone all hold; an interrupted
     * reply is stored as a placeholder note instead of its partial transcript.
     */
    void replyFinished(){if(!responding||!serverDone||!audioDone)return;activity.handler.removeCallbacks(timeout);responding=false;if(speaker!=null){speaker.stop();speaker=null;}String text=stoppedReply?"（AI 回答已中断，未播放部分不作为已听内容）":transcript.toString().trim();if(text.isEmpty())text="（未返回语音字幕）";liveText.setText(text);addTurn("assistant",text,itemId);status.setText("轮到你了 · 按住回答，松开发送");controls();}
    /**
     * Used by the hint, explain and next buttons; the prompt is saved as a local user turn before
     * the request goes out.
     */
    void requestText(String text){if(!active||!ready||responding||recorder!=null||waitingCommit)return;try{addTurn("user",text,"local-"+UUID.randomUUID());ask();client.send(LessonQaProtocol.text(text));}catch(Exception e){end("请求发送失败，请重新开始。");}}
    /**
     * Records into a uniquely named cache file capped at 60000 ms; a failure to start clears the
     * partial recorder and file.
     */
    void beginAnswer(){if(!active||!ready||responding||waitingCommit||recorder!=null)return;try{recording=new File(activity.getCacheDir(),"qa-"+UUID.randomUUID()+".wav");recorder=new PracticeRecorder(recording,60000);recorder.start();recordStarted=SystemClock.elapsedRealtime();hold.setText("松开发送 · 上滑取消");status.setText("正在录音，最多 60 秒");controls();}catch(Exception e){discardRecording();status.setText("无法打开麦克风，请重试。");controls();}}
    /**
     * The recorder and file are moved into locals and the fields cleared first, so a second
     * release or the tick cannot act on the same recording.
     */
    void finishAnswer(boolean cancel){if(recorder==null)return;PracticeRecorder current=recorder;File file=recording;recorder=null;recording=null;hold.setText("按住回答");if(cancel){current.cancel();status.setText("已取消，本次录音没有发送。");controls();return;}waitingCommit=true;controls();status.setText("正在发送回答…");int token=generation;LessonQaTransport connection=client;armTimeout();
        // Converts and streams the answer off the main thread in 3200-byte chunks; the temporary file is always removed.
        worker.submit(()->{boolean sending=false;try{current.stop();ByteArrayOutputStream pcm=new ByteArrayOutputStream();LessonQaProtocol.audio(file,bs->pcm.write(bs));byte[] bytes=pcm.toByteArray();
            // The worker waits until the main thread has opened the user and AI bubbles, so
            // transcription events find userItemId set.
            CountDownLatch prepared=new CountDownLatch(1);
            activity.handler.post(()->{try{if(token!=generation||!active)return;userItemId="user-"+UUID.randomUUID();inputTranscript.setLength(0);addTurn("user","（语音回答，等待转写）",userItemId);ask();}finally{prepared.countDown();}});
            // Audio is wrapped in activity start and end messages; for 7000 bytes the chunks cover
            // 0–3200, 3200–6400 and 6400–7000, and a session change between chunks aborts with
            // InterruptedIOException.
            prepared.await();if(token!=generation||!active)return;sending=true;connection.send(LessonQaProtocol.activity(true));for(int i=0;i<bytes.length;i+=3200){if(token!=generation||!active)throw new InterruptedIOException();connection.sendAudio(Arrays.copyOfRange(bytes,i,Math.min(i+3200,bytes.length)));}if(token==generation&&active)connection.send(LessonQaProtocol.activity(false));activity.handler.post(()->{if(token==generation&&active){waitingCommit=false;controls();}});
        }catch(Exception e){boolean partial=sending;activity.handler.post(()->{if(token!=generation||!active)return;if(partial){end("录音上传中断，练习已结束。请重新开始。");return;}waitingCommit=false;activity.handler.removeCallbacks(timeout);status.setText("录音太短或没有听到声音，请重新回答。");controls();});
        }finally{if(file!=null)file.delete();}});
    }
    /**
     * The local speaker is stopped and audioDone set before the interrupt is sent, so
     * replyFinished can close the turn once serverDone arrives.
     */
    void interruptReply(){if(!active||!responding||stoppedReply)return;try{stoppedReply=true;if(speaker!=null){speaker.stop();speaker=null;}audioDone=true;client.send(LessonQaProtocol.interrupt());status.setText("正在停止 AI 讲话…");controls();replyFinished();}catch(Exception e){end("停止讲话失败，连接已关闭。");}}
    /**
     * Every turn is written to the store as it is added; only user turns get a bubble here, tagged
     * with the item id, because AI bubbles come from ask.
     */
    void addTurn(String role,String text,String item){if(record==null)return;try{record.getJSONArray("turns").put(new JSONObject().put("role",role).put("text",text).put("itemId",item));store.save(record);if(role.equals("user")){TextView user=activity.text(text,16,0xff7b8594);activity.padding(user,16);user.setBackground(activity.shape(0xffe8f8f3,18));user.setTag(item);log.addView(activity.text("你",12,0xff0ab58e));log.addView(user);activity.gap(log,14);}}catch(Exception e){status.setText("本机记录保存失败，请检查存储空间。");}}
    /**
     * Finds the user turn by item id, updates its stored text and tagged bubble, then saves;
     * unknown ids change nothing.
     */
    void updateUser(String item,String text)throws Exception{if(item.isEmpty()||record==null)return;JSONArray turns=record.getJSONArray("turns");for(int i=0;i<turns.length();i++){JSONObject turn=turns.getJSONObject(i);if(turn.optString("role").equals("user")&&turn.optString("itemId").equals(item)){turn.put("text",text);View view=log.findViewWithTag(item);if(view instanceof TextView)((TextView)view).setText(text);store.save(record);return;}}}
    /**
     * discardRecording cancels any recorder and deletes its file without sending.
     */
    @Override public void failed(String message){end(message);}void discardRecording(){if(recorder!=null){recorder.cancel();recorder=null;}if(recording!=null){recording.delete();recording=null;}}
    /**
     * Can run many times before close; each run bumps generation, releases the transport, speaker,
     * timers, focus and screen-on flag, stamps the record's end time, then clears record so later
     * addTurn calls do nothing.
     */
    void end(String message){if(closed)return;active=false;generation++;ready=false;responding=false;waitingCommit=false;discardRecording();if(client!=null){client.close();client=null;}if(speaker!=null){speaker.stop();speaker=null;}activity.handler.removeCallbacks(timeout);activity.handler.removeCallbacks(tick);if(heldFocus){manager.abandonAudioFocusRequest(focus);heldFocus=false;}if(dialog.getWindow()!=null)dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);if(record!=null)try{record.put("ended",System.currentTimeMillis());store.save(record);}catch(Exception e){message+=" 本机记录保存失败。";}record=null;if(status!=null){status.setText(message);hold.setText("按住回答");controls();}}
    /**
     * Marks the dialog suspended so close will not resume article playback.
     */
    void suspend(){suspended=true;if(active)end("离开页面后练习已结束，文字记录保留。重新进入可开始新一轮。");}
    /**
     * Any change of playback instance, control revision or wanted state blocks resuming and ends
     * an active session; a paused original whose deadline has run out is finished.
     */
    void checkPlayback(){PlaybackService current=PlaybackService.instance;if(current!=original||(current!=null&&(current.controlRevision!=revision||current.wanted))){allowResume=false;if(active)end("文章播放状态已变化，问答已结束。");}if(current==original&&current!=null&&current.deadline>0&&current.remaining()==0){allowResume=false;current.finish();}}
    /**
     * Refused during a session; each stored record is listed by its creation time in MM-dd HH:mm
     * form, and deletion asks for a second confirmation.
     */
    void history(){if(active){activity.toast("请先结束本轮练习");return;}List<JSONObject> records=store.list(article.id);if(records.isEmpty()){activity.toast("还没有问答记录");return;}String[] labels=new String[records.size()];SimpleDateFormat format=new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA);for(int i=0;i<labels.length;i++)labels[i]=format.format(new Date(records.get(i).optLong("created")));new AlertDialog.Builder(activity).setTitle("问答记录").setItems(labels,(d,which)->{JSONObject record=records.get(which);StringBuilder text=new StringBuilder();JSONArray turns=record.optJSONArray("turns");if(turns!=null)for(int i=0;i<turns.length();i++){JSONObject turn=turns.optJSONObject(i);if(turn!=null)text.append(turn.optString("role").equals("user")?"你：":"AI：").append(turn.optString("text")).append("\n\n");}new AlertDialog.Builder(activity).setTitle(record.optString("title")).setMessage(text.length()==0?"此轮没有完成的对话。":text.toString()).setPositiveButton("关闭",null).setNegativeButton("删除记录",(x,y)->new AlertDialog.Builder(activity).setTitle("删除这条问答记录？").setNegativeButton("取消",null).setPositiveButton("删除",(z,n)->{try{store.delete(record);}catch(Exception e){activity.toast("删除失败");}}).show()).show();}).show();}
    /**
     * Ends the session, stops the worker and unregisters listeners; the original playback resumes
     * only if nothing changed it, or is finished if its deadline has passed.
     */
    void close(){if(closed)return;end("练习已结束。");closed=true;worker.shutdownNow();activity.app.listeners.remove(playbackChanged);if(registered){activity.unregisterReceiver(noisy);registered=false;}if(activity.lessonQa==this)activity.lessonQa=null;PlaybackService current=PlaybackService.instance;if(!suspended&&allowResume&&resume&&current==original&&current!=null&&current.article!=null&&current.controlRevision==revision){if(current.deadline>0&&current.remaining()==0)current.finish();else current.resume();}}
    /**
     * Sets suspended so close skips resuming playback; the dismiss that follows reaches close
     * again, which returns at once.
     */
    void destroy(){suspended=true;close();dialog.dismiss();}
}
