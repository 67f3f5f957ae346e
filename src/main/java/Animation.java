/*
 * Plays keyframed sprite animations. Each sequence in frames is a list of frames. Each frame is a
 * byte array whose byte 0 is its duration in ticks, and whose remaining bytes come in groups of
 * four parts drawn from the shared sheet. play picks a sequence and resets the counters, tick
 * advances them once per game update, and paint draws the current frame at a screen point.
 */
import javax.microedition.lcdui.Graphics;

//当前播放都帧序
//当前播放动作的顺序
//当前显示的动画当前刻数
//动画是否播放完
//动画是否可见
//动画是否循环
//动画文件的标题 
//动画中存储的动作
//除了 动图图片外，其他数据
//贴图集
//动画的暂停开关
/**  1. 标题
 *   2. 每个动作包含的数量 0 1 2
 *   3. 动作0 
 *      1. 帧数0的停留时间 左上角x坐标，左上角y坐标，标志（是否翻转）
 *   4. 动作1
 */
public final class Animation {
    public int frameIndex = 0;
    public int sequence = 0;
    public int frameTick = 0;
    public boolean finished = false;
    public boolean visible = true;
    public boolean looping = true;
    public String title = "";
    public String tag = "";
    public byte[][][] frames = null;
    public SpriteFrame sheet = null;
    public boolean paused = false;

    /**
     * The copy shares the sheet and frame arrays with this one but starts with default playback
     * fields, so each owner can play its own sequence independently.
     */
    public final Animation copy() {
        Animation result = new Animation();
        result.sheet = this.sheet;
        result.tag = this.tag;
        result.title = this.title;
        result.frames = this.frames;
        return result;
    }

    public final void play(int seq, boolean loop) {
        this.sequence = seq;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.looping = loop;
        this.paused = false;
        this.finished = false;
    }

    /**
     * A frame stays for duration + 1 ticks: with byte 0 equal to 2, frameTick reaches 1 and 2 with
     * no change, and the third tick moves on. Without looping, the index stops on the last frame
     * and finished stays true until play is called again.
     */
    public final void tick() {
        if (this.frames[this.sequence] == null) {
            return;
        }
        if (this.paused) {
            return;
        }
        this.frameTick++;
        if (this.frameTick > this.frames[this.sequence][this.frameIndex][0]) {
            this.frameIndex++;
            this.frameTick = 0;
        }
        if (this.frameIndex >= this.frames[this.sequence].length) {
            if (this.looping) {
                this.frameIndex = 0;
                return;
            }
            this.frameIndex = this.frames[this.sequence].length - 1;
            this.finished = true;
        }
    }

    public final void paint(Graphics gx, int screenX, int screenY) {
        if (this.frames == null || !this.visible) {
            return;
        }
        if (this.frames[this.sequence] == null) {
            return;
        }
        if (this.frames[this.sequence][this.frameIndex] == null) {
            return;
        }
        // each part after the duration byte: tile id, x, y, flip flags
        for (int part = 1; part < this.frames[this.sequence][this.frameIndex].length; part += 4) {
            this.sheet.drawFrameSimple(gx, this.frames[this.sequence][this.frameIndex][part], this.frames[this.sequence][this.frameIndex][part + 1] + screenX, this.frames[this.sequence][this.frameIndex][part + 2] + screenY, (this.frames[this.sequence][this.frameIndex][part + 3] & 1) != 0, (this.frames[this.sequence][this.frameIndex][part + 3] & 2) != 0);
        }
    }
}
