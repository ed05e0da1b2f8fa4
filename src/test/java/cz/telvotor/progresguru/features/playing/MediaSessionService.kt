/*
 * Replaces the session manager's binder so that createSession returns an in-process session built
 * from dynamic proxies; every other call goes to Robolectric's own service. The session and its
 * controller share one map of values. The session's set calls store under the method name without
 * "set", and the controller's get calls read from the same map. All other controller calls are
 * turned into the ISessionCallback method of the matching name. binder attaches each proxy to a
 * local Binder, so it comes back as itself wherever the system expects a binder.
 */
package cz.telvotor.progresguru.features.playing

import android.content.Context
import android.content.pm.ParceledListSlice
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.ParcelableListBinder
import android.os.Binder
import android.os.IInterface
import android.os.Process
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stands in for the system's media session service, which Robolectric leaves out (its sessions
 * take no commands). As on a device, a controller's command reaches the callback of its session
 * ("play" its onPlay, "skipToQueueItem" its onSkipToTrack), and what the session sets (queue,
 * queue title, metadata) is what its controllers read ([Controller] reads the metadata from it).
 */
@Implements(MediaSessionManager::class)
@Suppress("UNCHECKED_CAST")
class MediaSessionService : ShadowMediaSessionManager() {
    @RealObject
    private lateinit var manager: MediaSessionManager

    @Implementation
    override fun __constructor__(context: Context) {
        super.__constructor__(context)
        // Robolectric's binder is kept so that calls other than createSession go on to it.
        val robolectric = ReflectionHelpers.getField<ISessionManager>(manager, "mService")
        ReflectionHelpers.setField(manager, "mService", binder(ISessionManager::class.java) { method, args ->
            if (method.name == "createSession") session(args[1] as ISessionCallback)
            else method.invoke(robolectric, *args)
        })
    }

    private fun session(callback: ISessionCallback): ISession {
        // Keyed by property name: for example setQueueTitle stores under "QueueTitle" and
        // getQueueTitle reads it.
        val values = HashMap<String, Any?>()
        val controller = binder(ISessionController::class.java) { method, args ->
            val name = when (method.name) {
                "skipToQueueItem" -> "onSkipToTrack"
                else -> "on" + method.name.removePrefix("send").replaceFirstChar { it.uppercase() }
            }
            when {
                // The queue arrives through the list binder rather than a setter, and it goes back
                // wrapped in a ParceledListSlice.
                method.name == "getQueue" -> (values["Queue"] as List<MediaSession.QueueItem>?)?.let { ParceledListSlice(it) }
                method.name.startsWith("get") -> values[method.name.removePrefix("get")]
                else -> ISessionCallback::class.java.methods.firstOrNull { it.name == name }?.invoke(
                    callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray()
                )
            }
        }
        return binder(ISession::class.java) { method, args ->
            when {
                method.name == "getController" -> controller
                // The queue is sent as a list through this binder, and its items land under
                // "Queue".
                method.name == "getBinderForSetQueue" ->
                    ParcelableListBinder(MediaSession.QueueItem::class.java) { values["Queue"] = it }
                // Stores the first argument, or null if the call has none.
                method.name.startsWith("set") -> values[method.name.removePrefix("set")] = args.firstOrNull()
                else -> null
            }
        }
    }

    /** A local binder of the interface, as one that the system hands out, answered by [answer]. */
    private fun <T : IInterface> binder(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): T {
        val binder = Binder()
        val proxy = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                "toString" -> type.simpleName
                else -> answer(method, args ?: arrayOf()) ?: ReflectionHelpers.defaultValueForType(method.returnType.name)
            }
        })
        // attachInterface makes queryLocalInterface return this proxy, so asInterface hands back
        // the same object without parceling.
        binder.attachInterface(proxy, type.name)
        return proxy
    }

    /** A controller that reads the metadata from its session (Robolectric's gives what a test sets). */
    @Implements(MediaController::class)
    class Controller : ShadowMediaController() {
        @RealObject
        private lateinit var controller: MediaController

        @Implementation
        override fun getMetadata(): MediaMetadata? = reflector(Direct::class.java, controller).getMetadata()

        @ForType(MediaController::class)
        private interface Direct {
            @org.robolectric.util.reflector.Direct
            fun getMetadata(): MediaMetadata?
        }
    }
}
