package renrelio.whatsapp.semaphore;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.rules.ExternalResource;

/**
 * Android's part between tests: each test runs as in a new app process. The tests share one JVM,
 * so the static state that a process restart would clear is cleared here.
 */
class FreshProcess extends ExternalResource {

    @Override
    protected void before() {
        // Animations left running by an earlier test keep new ones from getting frames.
        ValueAnimator.clearAllAnimations();
        NLService.usuarioLanza = "";
        NLService.notificationsArray.clear();
    }

    @Override
    protected void after() {
        if (ChatHeadService.temporizador != null) {
            ChatHeadService.temporizador.cancel();
        }
    }
}
