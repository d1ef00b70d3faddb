/*
 * Times nested render stages on the CPU and, where supported, on the GPU, groups the results into
 * time windows, and writes window, mark, session start and session end records as maps to a Sink.
 * The call order is start, then for each frame beginFrame, nested begin scopes closed innermost
 * first, optional add calls, and endFrame. After stop, later finishPending or beginFrame calls
 * drain the GPU results still outstanding, and the sink is closed only when none remain. GPU
 * timing uses pairs of timestamp queries from the GpuClock. A pair is stamped when a scope opens
 * and when it closes, then read later by poll and returned to a pool. A sealed window is held back
 * until every one of its queries has resolved or been dropped.
 */
package org.zenmerio.rvp.client.performance;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class RVP_RenderPerformanceRecorder {
    /**
     * Inert scope handed out whenever recording is off or no frame is open. Its null owner makes
     * endAction and close do nothing, so callers can use try-with-resources without checking.
     */
    public static final Scope NOOP = new Scope();

    /**
     * Timestamp query backend. acquire treats a create result of zero or less as a failure, and
     * timestampBits sets how many low bits of a result poll keeps.
     */
    public interface GpuClock {
        int timestampBits();
        int create();
        void stamp(int query);
        boolean available(int query);
        long result(int query);
        void delete(int query);
    }

    /**
     * Receives every record with the session id already added. status text is copied into
     * session_end and into the recorder's status string.
     */
    public interface Sink {
        boolean offer(Map<String,Object> record);
        void close();
        String status();
    }
    /*同时分配的GPU时间戳查询对上限。*/
    private static final int MAX_QUERY_PAIRS=256;
    /*GPU查询结果的等待上限（纳秒），超时仍不可用时按丢失处理。*/
    private static final long QUERY_TIMEOUT=2_000_000_000L;
    /*每阶段每窗口保留最多2048个精确时长样本，超过后以环形覆盖形成近期确定集合。JSON中的平均值与最大值仍按全量累计，不参与该样本裁剪。*/
    private static final int MAX_PERCENTILE_SAMPLES=2048;

    private final LongSupplier clock;
    private final GpuClock gpu;
    /**
     * Finished query pairs waiting for reuse. allocated counts these plus the pairs held by open
     * scopes or pending readback.
     */
    private final ArrayDeque<Pair> free=new ArrayDeque<>();
    /**
     * Scopes whose end stamp was issued, in issue order, waiting for their GPU results.
     */
    private final ArrayDeque<Pending> pending=new ArrayDeque<>();
    /**
     * Open scopes with the innermost first. add credits every entry.
     */
    private final ArrayDeque<Scope> stack=new ArrayDeque<>();
    /**
     * Sealed windows, written oldest first once their outstanding count reaches zero.
     */
    private final ArrayDeque<Window> sealed=new ArrayDeque<>();
    private Sink sink;
    private Window current;
    private int allocated;
    private boolean enabled;
    private boolean frameOpen;
    private boolean gpuSupported;
    private int timestampBits;
    private long frame;
    private long lastFrameStart;
    private long intervalNanos=2_000_000_000L;
    private String gpuReason="not_started";
    private String lastStatus="性能记录已关闭";
    private String session="";
    private long sessionStarted;

    public RVP_RenderPerformanceRecorder(LongSupplier clock,GpuClock gpu){this.clock=clock;this.gpu=gpu;}

    public void start(Sink target,Map<String,Object> metadata){
        // Restarting stops the old session and force-drops its pending queries, so finishPending
        // can write session_end and close the old sink before it is replaced.
        if(sink!=null){stop();finishPending(true);}
        sink=target;frame=0;lastFrameStart=0L;session=UUID.randomUUID().toString();sessionStarted=clock.getAsLong();current=new Window(sessionStarted);enabled=true;
        // Only 30 to 64 valid timestamp bits are accepted. Any error from the probe disables GPU
        // timing, and the error text becomes the reported reason.
        try{timestampBits=gpu.timestampBits();gpuSupported=timestampBits>=30&&timestampBits<=64;gpuReason=gpuSupported?"available":"timestamp_unsupported";}
        catch(RuntimeException|LinkageError failure){gpuSupported=false;gpuReason=failure.toString();}
        var header=new LinkedHashMap<String,Object>(metadata);
        header.put("type","session_start");header.put("schema_version",1);header.put("started_at_utc",Instant.now().toString());
        header.put("gpu_timing",gpuReason);header.put("timestamp_bits",timestampBits);
        header.put("timing_semantics","inclusive; parent and child rows must not be added together");
        header.put("pixel_semantics","submitted upper bounds, not actual shaded samples or hardware bandwidth");
        header.put("draw_semantics","instrumented screen-effect draws; internal model draws and GUI batching are not inferred");
        header.put("measurement_overhead","timing includes instrumentation; first use may allocate timestamp queries");
        // Stages are listed in declaration order with their parent ids, so a reader can rebuild
        // the tree.
        header.put("stages",Arrays.stream(RVP_RenderStage.values()).map(stage->Map.of("id",stage.id,"title",stage.title,"parent",stage.parent)).toList());
        offer(header);lastStatus="性能记录已开启";
    }

    public void intervalSeconds(double seconds){
        // Rejects NaN, infinities and values outside 1 to 30. For example, 2.5 becomes
        // 2_500_000_000 nanoseconds.
        if(!Double.isFinite(seconds)||seconds<1||seconds>30)throw new IllegalArgumentException("统计间隔允许1～30秒。");
        intervalNanos=(long)(seconds*1_000_000_000.0);
    }

    public void beginFrame(Map<String,Object> context){
        if(sink==null)return;
        // Polling first resolves queries from earlier frames before new ones are issued.
        poll();
        // While stopped but still draining, each frame call retries finishPending instead of
        // opening a frame.
        if(!enabled){finishPending(false);return;}
        // A frame left open is closed first, so each frame starts with an empty scope stack.
        if(frameOpen)endFrame();
        var now=clock.getAsLong();
        // After a seal, the next window starts at this frame's start time.
        if(current==null)current=new Window(now);
        frame++;frameOpen=true;
        // The test on the value before the increment means only a window's first frame sets
        // firstFrame.
        if(current.frames++==0)current.firstFrame=frame;current.lastFrame=frame;
        // Intervals run between consecutive frame starts and may cross window boundaries. Only the
        // session's first window therefore has one interval fewer than frames. Frames starting at
        // 0, 16 and 33 ms give intervals of 16 and 17.
        if(frame>1)current.frameIntervals.add(now-lastFrameStart);lastFrameStart=now;
        if(current.firstContext==null)current.firstContext=Map.copyOf(context);
        // Counts how often the context differs from the previous frame's context within this
        // window.
        if(current.lastContext!=null&&!current.lastContext.equals(context))current.contextChanges++;
        current.lastContext=Map.copyOf(context);
        // The whole-frame scope requests GPU timing and sits at the bottom of the stack.
        begin(RVP_RenderStage.FRAME,true);
    }

    public void endFrame(){
        if(!frameOpen)return;
        // Each close removes its scope from the stack, so this loop ends. Any scope left open
        // other than FRAME is counted as unbalanced.
        while(!stack.isEmpty()){
            if(stack.peek().stage!=RVP_RenderStage.FRAME)current.unbalancedScopes++;
            stack.peek().close();
        }
        frameOpen=false;
        // Windows seal only at frame ends, so a window closes at the first frame end at or after
        // its interval.
        if(current!=null&&clock.getAsLong()-current.started>=intervalNanos)seal();
        poll();
        // If stop has already run, try to finish the session now.
        if(!enabled)finishPending(false);
    }

    public Scope begin(RVP_RenderStage stage,boolean timeGpu){
        if(!enabled||!frameOpen||current==null)return NOOP;
        var scope=new Scope(this,stage,current,clock.getAsLong());
        var stats=current.stats.computeIfAbsent(stage,ignored->new Stats());
        stats.calls++;stats.gpuRequested|=timeGpu;
        if(timeGpu&&gpuSupported){
            // A null pair means the pool is at its cap: the scope runs CPU-only and the window
            // records a budget drop. outstanding counts the queries the window must wait for.
            try{scope.pair=acquire();if(scope.pair==null){stats.gpuMissing++;current.queryBudgetDrops++;}else{gpu.stamp(scope.pair.start);current.outstanding++;}}
            catch(RuntimeException|LinkageError failure){
                /*起始时间戳写入失败时回收已取得的查询对。*/
                if(scope.pair!=null){destroy(scope.pair);scope.pair=null;}
                stats.gpuMissing++;gpuSupported=false;gpuReason=failure.toString();
            }
        }else if(timeGpu)stats.gpuMissing++;
        // The scope is pushed even without a pair, so its CPU time and counters are still
        // recorded.
        stack.push(scope);return scope;
    }

    public void add(RVP_RenderMetric metric,long value){
        if(!enabled||!frameOpen||value<0)return;
        // Each value is credited to every open scope, matching inclusive timing. A value added
        // inside BLOOM also reaches SCREEN_COMPOSITE and FRAME when they are open. knownCounters
        // keeps one bit per metric ordinal, so metrics never added are left out of the output
        // rather than shown as zero.
        for(var scope:stack){var stats=scope.window.stats.get(scope.stage);stats.counters[metric.ordinal()]+=value;stats.knownCounters|=1L<<metric.ordinal();}
    }

    public void mark(String message){
        if(!enabled||sink==null)return;
        // Marks skip windows and are written at once, timed in milliseconds from session start.
        offer(Map.of("type","mark","frame",frame,"ms_since_session",(clock.getAsLong()-sessionStarted)/1_000_000.0,"message",message));
    }

    public void stop(){
        if(!enabled)return;
        // The open frame is closed first, so its scopes finish before the window is sealed.
        endFrame();
        enabled=false;
        // The partial window is sealed even before its interval has passed. seal discards it if it
        // has no frames.
        if(current!=null)seal();
        lastStatus="已停止新增采样，正在收尾显卡结果";
        finishPending(false);
    }

    public void finishPending(boolean force){
        // Acts only after stop while a sink remains. During recording it returns at once.
        if(sink==null||enabled)return;
        poll();
        // force gives up on every unresolved query, counting each as a missing sample and deleting
        // its pair.
        if(force)while(!pending.isEmpty())lose(pending.removeFirst());
        flushWindows();
        // While queries or scopes remain, the sink stays open and later calls retry.
        if(!pending.isEmpty()||!stack.isEmpty())return;
        while(!free.isEmpty())destroy(free.removeFirst());
        offer(Map.of("type","session_end","frames",frame,"gpu_status",gpuReason,"writer_status",sink.status()));
        sink.close();lastStatus="性能记录已关闭；"+sink.status();sink=null;
    }

    public boolean enabled(){return enabled;}
    public boolean draining(){return sink!=null&&!enabled;}
    public String status(){return lastStatus+"；GPU="+gpuReason+(sink==null?"":"；"+sink.status());}

    /**
     * A pooled pair is reused before new queries are created, and past MAX_QUERY_PAIRS it returns
     * null rather than growing. If the second create fails, the first query is deleted, so
     * allocated is not incremented for a half-built pair.
     */
    private Pair acquire(){
        if(!free.isEmpty())return free.removeFirst();
        if(allocated>=MAX_QUERY_PAIRS)return null;
        int start=gpu.create();if(start<=0)throw new IllegalStateException("GPU未能创建时间戳查询。");
        try{
            int end=gpu.create();if(end<=0)throw new IllegalStateException("GPU未能创建结束时间戳查询。");
            allocated++;return new Pair(start,end);
        }catch(RuntimeException|LinkageError failure){gpu.delete(start);throw failure;}
    }

    private void close(Scope scope){
        // A second close of the same scope is ignored.
        if(scope.closed)return;scope.closed=true;
        var stats=scope.window.stats.get(scope.stage);
        // Closing a scope that is not innermost is counted but still allowed. The scope is removed
        // from wherever it sits in the stack.
        if(stack.peek()!=scope)scope.window.unbalancedScopes++;
        stack.remove(scope);
        if(scope.pair!=null){
            // The pending entry records the frame and issue time, which poll uses to delay and
            // time out the readback. If the end stamp fails, the pair is deleted and the window
            // stops waiting for it.
            try{gpu.stamp(scope.pair.end);pending.addLast(new Pending(scope.pair,scope.window,stats,clock.getAsLong(),frame));}
            catch(RuntimeException|LinkageError failure){scope.window.outstanding--;stats.gpuMissing++;destroy(scope.pair);gpuReason=failure.toString();}
        }
        // CPU time is the submit time from begin to close, clamped so a backwards clock adds no
        // negative sample.
        stats.cpu.add(Math.max(0L,clock.getAsLong()-scope.started));
    }

    private void poll(){
        /*每个待处理查询本轮最多检查一次；录制中未满两帧且未超时的查询直接放回队尾，
         超时仍不可用的查询按丢失处理。*/
        long now=clock.getAsLong();
        // The count is fixed before the loop, so requeued items are not revisited in the same
        // pass.
        int count=pending.size();
        for(int index=0;index<count;index++){
            var item=pending.removeFirst();
            // While recording, results are not read until two frames have passed, unless the
            // timeout has already expired. Once stopped, every item is checked immediately.
            if(enabled&&frame-item.frame<2&&now-item.issued<QUERY_TIMEOUT){pending.addLast(item);continue;}
            try{
                if(gpu.available(item.pair.end)&&gpu.available(item.pair.start)){
                    long elapsed=gpu.result(item.pair.end)-gpu.result(item.pair.start);
                    // Masking to the valid bits absorbs counter wraparound. With 32 bits, a start
                    // of 0xFFFFFFF0 and an end of 0x10 give a raw difference of -4294967264, which
                    // masks to 32 nanoseconds.
                    if(timestampBits<64)elapsed&=(1L<<timestampBits)-1L;
                    item.window.outstanding--;
                    // A negative difference can survive only with 64 bits, and it counts as a
                    // missing sample.
                    if(elapsed<0)item.stats.gpuMissing++;else item.stats.gpu.add(elapsed);
                    free.addLast(item.pair);continue;
                }
                // A query still not ready QUERY_TIMEOUT after its end stamp is dropped.
                if(now-item.issued>=QUERY_TIMEOUT){lose(item);continue;}
                pending.addLast(item);
            }catch(RuntimeException|LinkageError failure){gpuReason=failure.toString();gpuSupported=false;lose(item);}
        }
        // Resolved queries may bring the oldest sealed window to zero outstanding, which lets it
        // be written.
        flushWindows();
    }

    /**
     * A lost pair is deleted rather than pooled, but it still releases the window's outstanding
     * count.
     */
    private void lose(Pending item){item.window.outstanding--;item.stats.gpuMissing++;destroy(item.pair);}

    private void destroy(Pair pair){
        try{gpu.delete(pair.start);gpu.delete(pair.end);}
        catch(RuntimeException|LinkageError failure){gpuReason=failure.toString();}
        // allocated drops even when deletion throws, keeping room under the cap.
        allocated--;
    }

    private void seal(){
        // Windows with no frames are discarded. current stays null until the next beginFrame
        // creates one.
        current.ended=clock.getAsLong();if(current.frames>0)sealed.addLast(current);current=null;flushWindows();
    }

    private void flushWindows(){
        // Only the oldest window is checked, so a window waiting on GPU results holds back later
        // ones and output stays in time order.
        while(sink!=null&&!sealed.isEmpty()&&sealed.peekFirst().outstanding==0){
            var window=sealed.removeFirst();
            var record=new LinkedHashMap<String,Object>();
            record.put("type","window");record.put("frames",window.frames);record.put("first_frame",window.firstFrame);record.put("last_frame",window.lastFrame);
            record.put("start_ms_since_session",(window.started-sessionStarted)/1_000_000.0);record.put("end_ms_since_session",(window.ended-sessionStarted)/1_000_000.0);
            // This is the recorder-wide reason at write time, not at the time the window was
            // recorded.
            record.put("gpu_reason",gpuReason);
            record.put("duration_ms",(window.ended-window.started)/1_000_000.0);record.put("frame_interval_ms",window.frameIntervals.describe());
            // Frames per second come from the mean interval: 3 intervals totalling 50 ms give 60.
            // The value is null when there are no intervals.
            record.put("fps_estimate",window.frameIntervals.count==0||window.frameIntervals.total<=0?null:1_000_000_000.0*window.frameIntervals.count/window.frameIntervals.total);
            record.put("context_first",window.firstContext);record.put("context_last",window.lastContext);record.put("context_changes",window.contextChanges);
            record.put("query_budget_drops",window.queryBudgetDrops);record.put("unbalanced_scopes",window.unbalancedScopes);
            var rows=new ArrayList<Map<String,Object>>();
            // Every stage gets a row in declaration order, even stages that never ran.
            for(var stage:RVP_RenderStage.values()){
                var stats=window.stats.get(stage);var row=new LinkedHashMap<String,Object>();
                row.put("id",stage.id);row.put("title",stage.title);row.put("inclusive",true);
                row.put("calls",stats==null?0L:stats.calls);
                // Statuses are tried in order: stage not run, GPU never requested, no GPU samples,
                // some samples missing, otherwise available.
                row.put("gpu_status",stats==null?"not_executed":!stats.gpuRequested?"cpu_only":stats.gpu.count==0?"unavailable":stats.gpuMissing>0?"partial":"available");
                row.put("cpu_submit_ms",stats==null?null:stats.cpu.describe());
                row.put("gpu_ms",stats==null||stats.gpu.count==0?null:stats.gpu.describe());
                // Divides by the window's frame count, which seal keeps positive.
                row.put("cpu_ms_per_frame",stats==null?null:stats.cpu.total/1_000_000.0/window.frames);
                // Withheld when any GPU sample is missing, so a partial total is never averaged
                // over all frames.
                row.put("gpu_ms_per_frame",stats==null||stats.gpu.count==0||stats.gpuMissing>0?null:stats.gpu.total/1_000_000.0/window.frames);
                row.put("gpu_missing_samples",stats==null?0L:stats.gpuMissing);
                var metrics=new LinkedHashMap<String,Long>();
                if(stats!=null)for(var metric:RVP_RenderMetric.values()){
                    if((stats.knownCounters&(1L<<metric.ordinal()))!=0)metrics.put(metric.id,stats.counters[metric.ordinal()]);
                }
                row.put("metrics",metrics);rows.add(row);
            }
            record.put("stages",rows);offer(record);
        }
    }

    private void offer(Map<String,Object> record){
        // The record is copied so the session id can be added even to an immutable Map.of record.
        var line=new LinkedHashMap<String,Object>(record);line.put("session",session);sink.offer(line);
    }

    /**
     * Handle for one open stage. close runs the optional endAction first, so that work falls
     * inside the timed span, and the recorder is told of the close through finally even if the
     * action throws.
     */
    public static final class Scope implements AutoCloseable{
        private final RVP_RenderPerformanceRecorder owner;
        private final RVP_RenderStage stage;
        private final Window window;
        private final long started;
        private Pair pair;
        private Runnable endAction;
        private boolean closed;
        private Scope(){owner=null;stage=null;window=null;started=0L;}
        private Scope(RVP_RenderPerformanceRecorder owner,RVP_RenderStage stage,Window window,long started){
            this.owner=owner;this.stage=stage;this.window=window;this.started=started;
        }
        public Scope endAction(Runnable action){
            // NOOP drops the action, so work attached to it never runs.
            if(owner!=null)endAction=action;
            return this;
        }
        @Override public void close(){
            if(owner==null||closed)return;
            try{if(endAction!=null)endAction.run();}finally{owner.close(this);}
        }
    }

    private record Pair(int start,int end){}
    private record Pending(Pair pair,Window window,Stats stats,long issued,long frame){}

    private static final class Window{
        /**
         * outstanding is the number of this window's GPU queries not yet resolved or dropped.
         */
        final long started;long ended;long frames;long firstFrame;long lastFrame;int outstanding;int queryBudgetDrops;int unbalancedScopes;int contextChanges;
        Map<String,Object> firstContext;Map<String,Object> lastContext;
        final Samples frameIntervals=new Samples();final Map<RVP_RenderStage,Stats> stats=new EnumMap<>(RVP_RenderStage.class);
        Window(long started){this.started=started;}
    }

    private static final class Stats{
        long calls;boolean gpuRequested;long gpuMissing;final Samples cpu=new Samples();final Samples gpu=new Samples();
        /**
         * counters is indexed by metric ordinal, and knownCounters marks the entries that were
         * ever added to.
         */
        final long[] counters=new long[RVP_RenderMetric.values().length];long knownCounters;
    }

    private static final class Samples{
        long count;double total;long max;final long[] values=new long[MAX_PERCENTILE_SAMPLES];
        /**
         * The count before the increment picks the slot, so sample 2049 overwrites slot 0.
         */
        void add(long nanos){values[(int)(count++%values.length)]=nanos;total+=nanos;max=Math.max(max,nanos);}
        Map<String,Object> describe(){
            if(count==0)return Map.of("samples",0);
            int size=(int)Math.min(count,values.length);long[] sorted=Arrays.copyOf(values,size);Arrays.sort(sorted);
            // p95 is the nearest rank over retained samples. With 2048 retained, ceil(1945.6)
            // gives rank 1946, which is index 1945. With 10 retained, it gives index 9, the
            // maximum.
            return Map.of("samples",count,"avg",total/count/1_000_000.0,"max",max/1_000_000.0,
                    "p95",sorted[(int)Math.ceil(size*0.95)-1]/1_000_000.0,"p95_samples",size);
        }
    }
}
