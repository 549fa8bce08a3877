package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Futures;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;

import java.util.ArrayList;

/**
 * Класс, отвечающий за сбор rtb-токенов.
 * Создаёт rtb-плагины и, если плагин этого требует, вызывает {@link RtbPlugin#getToken()}
 * только после завершения его инициализации.
 */
public final class RtbAdapter {
    /**
     * Built on the first getList call and never rebuilt, so the registry passed on later calls is
     * ignored. There is no synchronization, so concurrent first calls can each build a list.
     */
    private static ArrayList<RtbAdapter> _adapters;

    private final RtbPlugin _plugin;
    private final Registry _registry;

    private RtbAdapter(final RtbPlugin plugin, final Registry registry) {
        _plugin = plugin;
        _registry = registry;
    }

    /**
     * Когда инициализация сети завершена, колбэк проверит, успешно ли
     * она прошла. Если да - вызовет getToken, результат которого сложит
     * в переданный промис promise, иначе отобьёт промис с ошибкой,
     * что плагин не инициализирован.
     */
    private InitManager.InitCallable createCallback(final HandlerPromise<RtbToken> promise) {
        // Any exception from getToken or from rejecting is routed into the promise. If the promise
        // has already finished, the original error and the reject error both go to the server log
        // instead of being thrown.
        return new InitManager.InitCallable() {
            @Override
            public void call(boolean isInitialized) {
                try {
                    if (isInitialized)
                        _plugin.getToken().then(new Mapping<RtbToken, Void>() {
                            @Override
                            public Result<Void> recover(Exception error) throws Exception {
                                promise.reject(error);
                                return result();
                            }

                            @Override
                            public Result<Void> map(RtbToken source) throws Exception {
                                promise.resolve(source);
                                return result();
                            }
                        });
                    else
                        promise.reject(new RtbPluginNotInitializedException(getNetwork()));
                } catch (Exception e) {
                    try {
                        promise.reject(e);
                    } catch (AlreadyFinishedException ee) {
                        _registry.serverLog.logException(getNetwork(), e, "RtbAdapter.getToken");
                        _registry.serverLog.logException(getNetwork(), ee, "RtbAdapter.getToken.reject");
                    }
                }
            }
        };

    }

    /** Создаёт (один раз) все существующие rtb-плагины */
    public static ArrayList<RtbAdapter> getList(final Registry registry) {
        // A network whose RTB factory returns null gets no adapter.
        if (_adapters == null) {
            _adapters = new ArrayList<>();
            RtbPlugin plugin;
            for (PluginReg.Record rec : PluginReg.getRecords()) {
                plugin = rec.getRtbFactory().create(registry.pluginDeps);
                if (plugin != null)
                    _adapters.add(new RtbAdapter(plugin, registry));
            }
        }

        return _adapters;
    }

    public PluginNetwork getNetwork() {
        return _plugin.getConfig().getSharedConfig().getPluginNetwork();
    }

    /**
     * If the plugin needs to wait, the token is requested only after initialization finishes, and
     * the promise is rejected if initialization failed. Otherwise the token is requested at once,
     * and a synchronous exception becomes a rejected future on the registry handler.
     */
    public Future<RtbToken> getToken() {
        if (_plugin.getConfig().needWaitInitialized()) {  // Если плагин требует ожидания его инициализации
            // Обещание, когда гарантировано что инициализация плагина завершена
            final HandlerPromise<RtbToken> promise = new HandlerPromise<>(_registry.handler);

            // Ждём завершения инициализации плагина, потом запрашиваем токен
            _registry.initManager.runWhenInitFinished(getNetwork(), createCallback(promise));

            return promise.getFuture();
        } else try {
            return _plugin.getToken();
        } catch (Exception e) {
            return Futures.reject(e, _registry.handler);
        }
    }
}
