/*
 * Drives plugin adapter initialization in stages and tells callers when each plugin finishes. init
 * enqueues adapters that need no configuration, onConfigUpdated adds those whose configuration is
 * present, and start releases adapters that waited for the app to start; continueInit posts each
 * queued adapter's init to the handler in turn. Adapter reports set Error or Initialized and wake
 * that network's waiters, and once started, configured and with nothing Initing,
 * InitAdapter.finish is called.
 */
package by.pellevan.med.common;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.plugins.InitAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class InitManager {

  public interface InitCallable {
    void call(boolean result);
  }

  public enum PluginState {
    Idle,
    Initing,
    Error,
    Initialized
  }

  private ArrayList<InitAdapter> _adapters;
  /**
   * Only grows; _nextAdapter marks the first entry whose init is not yet posted.
   */
  private final ArrayList<InitAdapter> _queue = new ArrayList<>();
  private int _nextAdapter = 0;
  private boolean _started = false;
  private boolean _configUpdated = false;
  private final HashMap<PluginNetwork, PluginState> _adapterStates = new HashMap<>();
  private final HashMap<PluginNetwork, ArrayList<InitCallable>> _waiters = new HashMap<>();
  private final Registry _reg;

  InitManager(Registry reg) {
    _reg = reg;
  }

  /**
   * Each posted task inits one adapter and then continues, so adapters start in queue order; the
   * index advances before posting, so a later call resumes at the next unposted entry.
   */
  private void continueInit() {
    if (_nextAdapter < _queue.size()) {
      final InitAdapter adapter = _queue.get(_nextAdapter);

      ++_nextAdapter;
      _reg.handler.post(new Runnable() {
        @Override
        public void run() {
          adapter.init(_adapterListener);
          continueInit();
        }
      });
    }
  }

  private void enqueueAdapter(InitAdapter adapter) {
    // An adapter already queued keeps its state; only its first enqueue marks it Initing.
    if (! _queue.contains(adapter)) {
      setState(adapter, PluginState.Initing);
      _queue.add(adapter);
    }
  }

  private void enqueueAdapters() {
    for (InitAdapter adapter : _adapters) {
      if (! needsWaitStart(adapter) && hasConfiguration(adapter)) {
        enqueueAdapter(adapter);
      }
    }

    // Runs on start after a config update and on every config update after start.
    if (_started && _configUpdated) {
      _reg.rtbManager.start();
    }
  }

  private void enqueueStaticAdapters() {
    for (InitAdapter adapter : _adapters) {
      if (! needsWaitStart(adapter) && ! adapter.needsConfiguration()) {
        enqueueAdapter(adapter);
      }
    }
  }

  private boolean hasConfiguration(InitAdapter adapter) {
    return ! adapter.needsConfiguration() || _reg.config.hasInitConfig(adapter.getPluginNetwork());
  }

  /**
   * Adapters never enqueued stay Idle and do not hold back finish.
   */
  private boolean hasNoWaitingPlugins() {
    for (Map.Entry<PluginNetwork, PluginState> state : _adapterStates.entrySet()) {
      if (state.getValue() == PluginState.Initing) {
        return false;
      }
    }
    return true;
  }

  private boolean needsWaitStart(InitAdapter adapter) {
    return ! _started && adapter.needsAppStarted();
  }

  private void pluginInitFinished(InitAdapter adapter, boolean isOk) {
    // Waiters are removed before being called, so each is notified once; a failing callable is
    // logged and the rest still run.
    ArrayList<InitCallable> waiters = _waiters.get(adapter.getPluginNetwork());
    _waiters.remove(adapter.getPluginNetwork());
    if (waiters != null && ! waiters.isEmpty()) {
      for (InitCallable callable : waiters) {
        try {
          callable.call(isOk);
        } catch (Exception e) {
          _reg.serverLog.logException(e, callable.getClass().getSimpleName());
        }
      }
    }

    if (_started && _configUpdated && hasNoWaitingPlugins()) {
      InitAdapter.finish();
    }
  }

  private void setState(InitAdapter adapter, PluginState state) {
    _adapterStates.put(adapter.getPluginNetwork(), state);
  }

  private final InitAdapter.Listener _adapterListener = new InitAdapter.Listener() {
    @Override
    public void onError(InitAdapter adapter) {
      // Repeated reports of the same outcome are ignored; a later switch to the other outcome
      // notifies only waiters added since.
      if (getPluginState(adapter.getPluginNetwork()) == PluginState.Error) {
        return;
      }

      setState(adapter, PluginState.Error);
      pluginInitFinished(adapter, false);
    }

    @Override
    public void onInitialized(InitAdapter adapter) {
      if (getPluginState(adapter.getPluginNetwork()) == PluginState.Initialized) {
        return;
      }

      setState(adapter, PluginState.Initialized);
      pluginInitFinished(adapter, true);
    }
  };

  private final HashSet<PluginNetwork> _configQueryInProgress = new HashSet<>();
  private final HashSet<PluginNetwork> _configQueryFinished = new HashSet<>();
  /**
   * At most one fetch per network is in flight; only a FetchResult.Server answer marks the network
   * done, so a failure or other answer allows a retry.
   */
  public void queryNewConfig(final PluginNetwork network) {
    if (_reg.config.hasInitConfig(network)) {
      return;
    }
    if (_configQueryInProgress.contains(network)
        || _configQueryFinished.contains(network)) {
      return;
    }
    _configQueryInProgress.add(network);
    _reg.server.fetchServerConfigs().then(new Mapping<ServerFacade.FetchResult, Void>() {
      @Override
      public Result<Void> recover(Exception e) {
        _configQueryInProgress.remove(network);
        return result();
      }

      @Override
      public Result<Void> map(ServerFacade.FetchResult fetchResult) {
        _configQueryInProgress.remove(network);
        if (fetchResult == ServerFacade.FetchResult.Server) {
          _configQueryFinished.add(network);
        }
        return result();
      }
    });
  }

  /**
   * Unlike queryNewConfig, ignores fetches in progress.
   */
  public boolean shouldQueryNewConfig(final PluginNetwork network) {
    if (_reg.config.hasInitConfig(network)) {
      return false;
    }
    return !_configQueryFinished.contains(network);
  }

  public void forget(PluginNetwork network, InitCallable callable) {
    ArrayList<InitCallable> waiters = _waiters.get(network);
    if (waiters != null) {
      waiters.remove(callable);
    }
  }

  public PluginState getPluginState(PluginNetwork network) {
    PluginState state = _adapterStates.get(network);
    return state != null ? state : PluginState.Idle;
  }

  public void init() {
    _adapters = InitAdapter.getList(_reg);
    enqueueStaticAdapters();
    continueInit();
  }

  public void onConfigUpdated() {
    _configUpdated = true;
    enqueueAdapters();
    continueInit();
  }

  /**
   * Initialized or Error calls back at once with true or false; Idle or Initing stores the
   * callable, once per network, until the adapter reports.
   */
  public void runWhenInitFinished(PluginNetwork network, InitCallable callable) {
    PluginState state = getPluginState(network);
    if (state == PluginState.Idle && !_reg.config.hasInitConfig(network)) {
      ConsoleLog.log(LogLevel.Warning, String.format("InitManager.runWhenInitFinished(%s) is called with PluginState %s", network.toString(), state.toString()));
    }

    if (state == PluginState.Initialized) {
      callable.call(true);
    } else if (state == PluginState.Error) {
      callable.call(false);
    } else {
      ArrayList<InitCallable> waiters = _waiters.get(network);
      if (waiters == null) {
        waiters = new ArrayList<>();
        _waiters.put(network, waiters);
      }
      if (! waiters.contains(callable)) {
        waiters.add(callable);
      }
    }
  }

  /**
   * Adapters that need app start are enqueued here only if configuration already arrived;
   * otherwise onConfigUpdated enqueues them.
   */
  public void start() {
    if (_started) {
      return;
    }
    _started = true;

    if (_configUpdated) {
      enqueueAdapters();
      continueInit();
    }
  }
}
