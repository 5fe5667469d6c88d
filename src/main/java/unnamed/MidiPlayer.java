/*
 * Wraps one MIDI resource, loaded from the classpath as "/a" plus a clip number, in a media
 * Player. A shared static currentClip lets any clip that starts playing first stop and deallocate
 * the one that played before. A static volume of zero or below blocks playback. Load and playback
 * failures are swallowed: a clip that fails to load keeps a null player and never plays.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {
	private Player player;
	private static Player currentClip=null;//只有一个MP3/MIDI可以播放
	public static int volume=255;

	public MidiPlayer(int clipID) {
		try {
			DataInputStream indata = new DataInputStream("".getClass().getResourceAsStream("/a"+ clipID));
			player = Manager.createPlayer(indata,"audio/midi");
		} catch (Exception e) {
			//出现错误，也不报错，假装正常
			player = null;
		}
	}

	//如果有播放其他MP3/MIDI的话先停下来
    public static void stopAll() {
    	if (currentClip == null)
    		return;
    	
		try {
			// Stop and deallocate are tried separately, so a failing stop still lets deallocate
			// run; currentClip is cleared only when deallocate throws.
			if (currentClip != null) currentClip.stop();
		} catch (Exception e) {
		}	

		try {
			if (currentClip != null) currentClip.deallocate();
		} catch (Exception e) {
			//如果还是出现错误，权当它停止了
			currentClip = null;
		}
	}
	
	//每次播放前都调用这个
	private boolean prepare(){
		if(player==null) return false;
		if(volume<=0) return false;
		//要播放声音就先停下其他声音
		MidiPlayer.stopAll();
		return true;
	}
	
	public void playLoop() {
		if( volume == 0 ) return;
		if(!prepare()) return;
		try {
			//取个较大的循环次数
			player.setLoopCount( 10000 );
			// The player moves through realize, then prefetch, then start; if any step throws,
			// currentClip keeps its previous value.
			player.realize();
			player.prefetch();
			player.start();
			currentClip = player;
		} catch (Exception e) {
			//出现错误，也不报错，假装正常
		}
	}
	
	public void playOnce() {
		if( volume == 0 ) return;
		if(!prepare()) return;
		try {
			player.setLoopCount( 1 );
			player.realize();
			player.prefetch();
			player.start();
			currentClip = player;
		} catch (Exception e) {			
			//出现错误，也不报错，假装正常
		}		
	}
	
}
