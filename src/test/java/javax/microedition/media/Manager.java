package javax.microedition.media;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.control.VolumeControl;

/**
 * Test double that comes before MicroEmulator's Manager on the test class path: its players need
 * no sound device and remember the last level set on their VolumeControl.
 */
public final class Manager {
   public static int volumeLevel = -1;

   private Manager() {
   }

   public static Player createPlayer(InputStream stream, String type) {
      return (Player) Proxy.newProxyInstance(Manager.class.getClassLoader(),
            new Class[] {Player.class, VolumeControl.class}, new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) {
                  if (method.getName().equals("getControl")) {
                     return "VolumeControl".equals(args[0]) ? proxy : null;
                  }
                  if (method.getName().equals("setLevel")) {
                     volumeLevel = ((Integer) args[0]).intValue();
                  }
                  Class type = method.getReturnType();
                  return type == int.class ? (Object) Integer.valueOf(0) : type == long.class
                        ? (Object) Long.valueOf(0) : type == boolean.class ? (Object) Boolean.FALSE : null;
               }
            });
   }
}
