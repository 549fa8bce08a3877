/*
 * Calls each plugin's private toSayErrorCode through reflection with one of that SDK's own error
 * values and checks the SayMed code that comes back. map finds the plugin class by its path under
 * by.pellevan.med.plugins and the method by its exact parameter type, so a renamed method or
 * changed parameter fails as NoSuchMethodException rather than as a wrong code. APS differs
 * because its mapper is an instance method, so it is reached through a private no-argument
 * constructor first.
 */
package by.pellevan.med.plugins;

import static org.junit.Assert.assertEquals;

import com.amazon.device.ads.AdError;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.saypromo.SPAdManager;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.error.VungleException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Each network's errors as SayMed codes: -100 bad setup or argument, -900 SDK not initialized, 1
 * show failure, 4 network, 100 anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorCodeMappingTest {
    /**
     * invoke receives null as the target, which works only for a static method; the cast unboxes
     * the Integer result.
     */
    private static int map(String plugin, String method, Class<?> type, Object error) throws Exception {
        Method m = Class.forName("by.pellevan.med.plugins." + plugin).getDeclaredMethod(method, type);
        m.setAccessible(true);
        return (Integer) m.invoke(null, error);
    }

    @Test
    public void networkErrorsMapToSayMedCodes() throws Exception {
        assertEquals(-100, map("fyber.FyberPlugin", "toSayErrorCode", InneractiveErrorCode.class, InneractiveErrorCode.UNSUPPORTED_SPOT));

        Class<?> sp = SPAdManager.SayPromoAdsError.class;
        assertEquals(-100, map("saypromo.SayPromoPlugin", "toSayErrorCode", sp, SPAdManager.SayPromoAdsError.INVALID_ARGUMENT));
        assertEquals(-900, map("saypromo.SayPromoPlugin", "toSayErrorCode", sp, SPAdManager.SayPromoAdsError.INITIALIZE_FAILED));
        assertEquals(1, map("saypromo.SayPromoPlugin", "toSayErrorCode", sp, SPAdManager.SayPromoAdsError.SHOW_ERROR));
        assertEquals(100, map("saypromo.SayPromoPlugin", "toSayErrorCode", sp, SPAdManager.SayPromoAdsError.NO_FILL));

        Class<?> ua = UnityAds.UnityAdsError.class;
        assertEquals(-900, map("unityads.UnityPlugin", "toSayErrorCode", ua, UnityAds.UnityAdsError.NOT_INITIALIZED));
        assertEquals(-100, map("unityads.UnityPlugin", "toSayErrorCode", ua, UnityAds.UnityAdsError.INVALID_ARGUMENT));
        assertEquals(1, map("unityads.UnityPlugin", "toSayErrorCode", ua, UnityAds.UnityAdsError.SHOW_ERROR));

        // Vungle's mapper takes a plain int, so its error constants go in as int codes and the
        // lookup uses int.class.
        assertEquals(-100, map("vungle.VunglePlugin", "toSayErrorCode", int.class, VungleException.PLACEMENT_NOT_FOUND));
        assertEquals(-900, map("vungle.VunglePlugin", "toSayErrorCode", int.class, VungleException.NOT_INITIALIZED));
        assertEquals(100, map("vungle.VunglePlugin", "toSayErrorCode", int.class, VungleException.AD_UNABLE_TO_PLAY));
    }

    @Test
    public void apsRequestFailuresAreNetworkErrorsElse100() throws Exception {
        Class<?> service = Class.forName("by.pellevan.med.plugins.aps.APSAdService");
        java.lang.reflect.Constructor<?> ctor = service.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object instance = ctor.newInstance();
        Method m = service.getDeclaredMethod("toSayErrorCode", AdError.class);
        m.setAccessible(true);
        // Only REQUEST_ERROR maps to the network code 4 here, and INTERNAL_ERROR falls through to
        // 100; each AdError carries an empty message.
        assertEquals(4, m.invoke(instance, new AdError(AdError.ErrorCode.REQUEST_ERROR, "")));
        assertEquals(100, m.invoke(instance, new AdError(AdError.ErrorCode.INTERNAL_ERROR, "")));
    }
}
