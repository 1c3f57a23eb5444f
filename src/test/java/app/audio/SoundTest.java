package app.audio;

import static org.junit.Assert.assertEquals;

import game.ui.GameScreen2;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Manager;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Emu;

/** The players come from the test Manager in src/test/java: no sound device is needed. */
public class SoundTest {
   @BeforeClass
   public static void device() {
      Emu.init();
   }

   /** The settings screen's own handler: sets the volume for a level, then plays the cursor cue. */
   private static void setVolumeLevel(int level) throws Exception {
      Method method = GameScreen2.class.getDeclaredMethod("setVolume", int.class);
      method.setAccessible(true);
      method.invoke(null, Integer.valueOf(level));
   }

   @Test
   public void settingsVolumeReachesTheVolumeControl() throws Exception {
      // SoundPlayer finds "/choose.b" through MicroEmulator's class loader; on a plain JVM the
      // test hands it the shipped file's media bytes.
      SoundPlayer choose = new SoundPlayer("choose");
      DataInputStream in = new DataInputStream(SoundTest.class.getResourceAsStream("/choose.b"));
      Field format = SoundPlayer.class.getDeclaredField("format");
      format.setAccessible(true);
      format.setInt(choose, in.read());
      byte[] media = new byte[in.available()];
      in.readFully(media);
      Field data = SoundPlayer.class.getDeclaredField("data");
      data.setAccessible(true);
      data.set(choose, media);
      GameScreen2.chooseSound = choose;

      setVolumeLevel(2);
      assertEquals(80, Manager.volumeLevel);
      setVolumeLevel(1);
      assertEquals(40, Manager.volumeLevel);
   }

   @Test
   public void missingSoundFileDoesNotStopTheSettingsScreen() throws Exception {
      GameScreen2.chooseSound = new SoundPlayer("no-such-sound");
      setVolumeLevel(2);
      assertEquals(80, Display.volume);
   }
}
