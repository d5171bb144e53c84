/*
 * Loads a procedure document into an embedded V8 JavaScript runtime and exposes its title,
 * thumbnail, offline metadata and steps to Java callers as futures. Reads of files, assets and
 * network resources run on a pool of IO threads, while script work is posted to a V8 execution
 * context. The procedure JSON and the bundled script are fetched in parallel, then executed,
 * parsed and started in order. Once started, steps are pulled from the script one at a time and
 * appended to a shared list guarded by its own lock, and listeners are woken after each step so
 * waiting lookups can finish early. Calls that read or move the current step index are chained so
 * they run in call order, and destroy() cancels pending registered futures and shuts both
 * executors down.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityRequestCallback;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityRequestTask;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.thingx.cordova.plugin.v8.V8ExecutionContext;
import com.lorlevik.thingx.cordova.plugin.v8.V8Holder;
import com.lorlevik.thingx.cordova.plugin.v8.V8Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.CompletionException;
import java9.util.function.Consumer;
import java9.util.function.Function;
import java9.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SXSLProcedure {
	private static final TGXLogger log = new TGXLogger(SXSLProcedure.class);
	/**
	 * Console output from the loaded scripts is routed to this logger through V8Utils.addConsole
	 * in loadProcedure.
	 */
	private static final TGXLogger v8Logger = new TGXLogger("SXSL-V8-Console");

	private static final ThreadFactory v8ThreadFactory = new NamedThreadFactory("SXSLProcedure-Execution-Context");
	private static final ThreadFactory ioThreadFactory = new NamedThreadFactory("SXSLProcedure-IO-Worker");

	private static final int MAX_IO_THREADS = 32;

	/**
	 * Script-runtime work is posted here, including the script callbacks and the continuations
	 * passed v8ExecutionContext::post.
	 */
	private final V8ExecutionContext v8ExecutionContext = new V8ExecutionContext(v8ThreadFactory);
	/**
	 * Core and maximum are both 32 and the queue is unbounded, so the pool never grows past 32
	 * threads and extra reads wait in the queue. The constructor's allowCoreThreadTimeOut(true)
	 * lets idle threads end after the one-second keep-alive.
	 */
	private final ThreadPoolExecutor ioExecutor = new ThreadPoolExecutor(MAX_IO_THREADS,
			MAX_IO_THREADS, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), ioThreadFactory);

	/**
	 * Created on the V8 thread once the bundle script has run, and null before that. It is
	 * registered with the runtime as a resource and is used by every later script call.
	 */
	private V8Object jsProcedure;

	private final Context context;
	private final URL url;
	private final CompletableFuture<?> loadProcedureFuture;
	/**
	 * destroy() cancels these futures. registerFuture adds each one and removes it once it
	 * completes, so the set holds only pending work.
	 */
	private final Collection<CompletableFuture<?>> futuresToCancelOnDestroy;
	private final CompletableFuture<String> titleFuture;
	private final CompletableFuture<Uri> thumbnailFuture;
	private final CompletableFuture<Long> lastModifiedDateFuture;
	private final CompletableFuture<OfflineProcedureMetadata> offlineProcedureMetadataCompletableFuture;

	/** Tail of the chain of queued operations on the current step state **/
	private final AtomicReference<CompletableFuture<?>> lastCurrentStepStateFuture;

	/**
	 * Completes when the script runs out of steps or fails. After a failure,
	 * retryLoadStepsAsNeeded swaps in a fresh future, so read it through the reference each time
	 * instead of keeping a copy.
	 */
	private final AtomicReference<CompletableFuture<?>> loadStepsFutureRef;
	/**
	 * Each listener gets the current steps future after every step is added and when that future
	 * completes. The copy-on-write list lets listeners remove themselves while the notification
	 * loop is iterating.
	 */
	private final Collection<Consumer<CompletableFuture<?>>> stepLoadListeners;

	/** Any access to this list and to {@link SXSLProcedure#currentStepIndex} is synchronized on this list, see {@link SXSLProcedure#doStepsOperation} **/
	private final List<Step> steps;
	/**
	 * -1 means no step is current. Navigation resets it to -1 before the first step, and getStep
	 * clamps it to the last loaded index when asked to go past the end.
	 */
	private int currentStepIndex;

	/**
	 * Starts all loading at once and returns before anything has been read.
	 */
	public SXSLProcedure(Context context, URL url) {
		ioExecutor.allowCoreThreadTimeOut(true);

		futuresToCancelOnDestroy = Collections.newSetFromMap(new ConcurrentHashMap<CompletableFuture<?>, Boolean>());
		titleFuture = registerFuture(new CompletableFuture<>());
		thumbnailFuture = registerFuture(new CompletableFuture<>());
		// These two futures are not passed to registerFuture, so destroy() does not cancel them.
		lastModifiedDateFuture = new CompletableFuture<Long>();
		offlineProcedureMetadataCompletableFuture = new CompletableFuture<OfflineProcedureMetadata>();

		// Because the chain starts with a completed future, the first queued step-state operation
		// runs without waiting.
		lastCurrentStepStateFuture = new AtomicReference<CompletableFuture<?>>(CompletableFuture.completedFuture(null));
		loadStepsFutureRef = new AtomicReference<CompletableFuture<?>>(new CompletableFuture<>());

		stepLoadListeners = new CopyOnWriteArrayList<>();
		steps = new ArrayList<>();
		currentStepIndex = -1;

		// context and url must be assigned before loadProcedure(), whose IO tasks read both of
		// them.
		this.context = context;
		this.url = url;
		this.loadProcedureFuture = loadProcedure();

		// Steps are requested only after the procedure's start promise resolves. If loading fails,
		// the first steps future fails with the same error, and no retry happens because
		// loadProcedureFuture itself failed.
		loadProcedureFuture.thenRun(() -> v8ExecutionContext.post((v8) -> loadSteps(v8)))
		                   .exceptionally((e) -> {
			                   loadStepsFutureRef.get().completeExceptionally(e);
			                   return null;
		                   });

		setupLoadStepsFuture(loadStepsFutureRef.get());
	}

	private CompletableFuture<?> loadProcedure() {
		CompletableFuture<String> procedureDataFuture = readAsUtf8StringAsync(url.toString(),
				"application/vnd.ptc.procedure+json;version=1.0", url -> {
					Long lastModifiedDate = null;

					// For file URLs below Android N, the timestamp comes from the canonical file
					// instead of the connection. Stripping the scheme turns "file:/sdcard/p.json"
					// into "/sdcard/p.json".
					if ("file".equals(this.url.getProtocol()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						String fileUrlString = this.url.toString().replaceFirst("file:", "");

						File file = new File(fileUrlString);
						file = TGXUtils.getCanonicalFile(file);

						lastModifiedDate = file.lastModified();
					} else if (url != null) {
						lastModifiedDate = url.getLastModified();
					}

					lastModifiedDateFuture.complete(lastModifiedDate);
				});

		// A failed read also fails the last-modified future, which would otherwise never complete.
		procedureDataFuture.exceptionally((e) -> {
			lastModifiedDateFuture.completeExceptionally(e);

			return null;
		});


		// LinkedHashMap keeps insertion order, and that is the order in which the scripts run. All
		// sources are fetched in parallel up front.
		Map<String, CompletableFuture<String>> jsSourceFileFutures = new LinkedHashMap<>();

		for (String jsFileName : new String[]{"sxsl.bundle.js"}) {
			jsSourceFileFutures.put(jsFileName, readAsUtf8StringAsync("file:///android_asset/" + jsFileName, null, null));
		}

		return runOnV8Thread((v8) -> loadProcedure(v8, jsSourceFileFutures, procedureDataFuture));
	}

	private CompletableFuture<String> readAsUtf8StringAsync(String urlString, String acceptHeaderValue, TGXUtils.URLConnectionConsumer completedUrlConnectionConsumer) {
		CompletableFuture<String> future = doAsyncIoOperation(() -> {
			return readAsUtf8String(urlString, acceptHeaderValue, completedUrlConnectionConsumer);
		});

		future.whenComplete((utf8String, throwable) -> {
			if (throwable == null) {
				log.log(Log.DEBUG, "readAsUtf8StringAsync(%s) succeeded", urlString);
			} else {
				log.log(Log.ERROR, throwable, "readAsUtf8StringAsync(%s) failed", urlString);
			}
		});

		return future;
	}

	private <T> CompletableFuture<T> doAsyncIoOperation(Supplier<T> operation) {
		CompletableFuture<T> future = TGXUtils.supplyAsyncInterruptibly(operation, ioExecutor);

		return registerFuture(future);
	}

	private <T> CompletableFuture<T> registerFuture(CompletableFuture<T> future) {
		futuresToCancelOnDestroy.add(future);

		future.whenComplete((x, t) -> {
			futuresToCancelOnDestroy.remove(future);
		});

		return future;
	}

	private String readAsUtf8String(String resourceUrlString, String acceptHeaderValue, TGXUtils.URLConnectionConsumer completedUrlConnectionConsumer) throws CompletionException {
		return TGXUtils.asSupplier(() -> {
			// The one-element arrays carry values out of the call. The consumer fills
			// urlConnectionRef, and contentLengthRef is read after getInputStream returns and
			// passed as the length hint.
			long[] contentLengthRef = new long[]{-1};

			URLConnection[] urlConnectionRef = new URLConnection[]{null};

			TGXUtils.URLConnectionConsumer newUrlConnectionConsumer = (urlConnection) -> {
				urlConnectionRef[0] = urlConnection;

				if (acceptHeaderValue != null && !acceptHeaderValue.isEmpty()) {
					urlConnection.setRequestProperty("Accept", acceptHeaderValue);
				}
			};

			// The resource string is resolved against the procedure URL, so a script's relative
			// get("media/x.json") lands next to the procedure file. Absolute strings, such as the
			// asset path, replace the base.
			URL url = new URL(SXSLProcedure.this.url, resourceUrlString);

			try (InputStream is = TGXUtils.getInputStream(context, url, contentLengthRef, -1, false, newUrlConnectionConsumer)) {
				// This is called only after the stream is open, so the connection can report
				// values such as its last-modified time.
				if (completedUrlConnectionConsumer != null) {
					completedUrlConnectionConsumer.accept(urlConnectionRef[0]);
				}

				return TGXUtils.readAsUtf8String(is, contentLengthRef[0]);
			}
		}).get();

	}

	/**
	 * Runs the function inline when the caller is already on the V8 thread. Otherwise it hops to
	 * that thread and registers the resulting future for cancellation.
	 */
	private <T> CompletableFuture<T> runOnV8Thread(Function<V8, CompletableFuture<T>> function) {
		if (v8ExecutionContext.isOnV8Thread()) {
			return function.apply(v8ExecutionContext.getV8Runtime());
		} else {
			return registerFuture(CompletableFuture.completedFuture(null)
					.thenComposeAsync((x) -> function.apply(v8ExecutionContext.getV8Runtime()), v8ExecutionContext::post));
		}
	}

	private CompletableFuture<?> loadProcedure(V8 v8, Map<String, CompletableFuture<String>> jsSourceFileFutures,
	                                           CompletableFuture<String> procedureDataFuture) {
		V8Utils.addConsole(v8, v8Logger);

		CompletableFuture<?> executionFuture = CompletableFuture.completedFuture(null);

		// Each script waits for both the previous script and its own source, so execution order is
		// fixed while the downloads overlap.
		for (Map.Entry<String, CompletableFuture<String>> jsSourceFileEntry : jsSourceFileFutures.entrySet()) {
			executionFuture = executionFuture.thenAcceptBothAsync(jsSourceFileEntry.getValue(), (prevExecResult, utf8String) -> {
				String jsName = jsSourceFileEntry.getKey();

				log.log(Log.DEBUG, "Starting to execute script %s ...", jsName);

				v8.executeVoidScript(utf8String, jsName, 0);

				log.log(Log.DEBUG, "Execution of script %s complete", jsName);
			}, v8ExecutionContext::post);
		}

		// The bundle must have defined a global sxsl.Procedure; its new instance becomes
		// jsProcedure.
		executionFuture = executionFuture.thenRunAsync(() -> {
			try (V8Object sxsl = v8.getObject("sxsl")) {
				try (V8Object jsProcedureConstructor = sxsl.getObject("Procedure")) {
					jsProcedure = V8Utils.newInstance(v8, jsProcedureConstructor);

					v8.registerResource(jsProcedure);
				}
			}
		}, v8ExecutionContext::post).thenAcceptBothAsync(procedureDataFuture, (prevExecResult, utf8String) -> {
			log.log(Log.DEBUG, "Starting to load procedure data file %s ...", url);

			// The data text is parsed by the engine's own JSON.parse and handed to fromObject. The
			// nested try blocks close every intermediate handle.
			try (V8Object jsJSON = v8.getObject("JSON")) {
				try (V8Array parameters = V8Utils.newV8Array(v8, utf8String)) {
					try (V8Object procedureObject = jsJSON.executeObjectFunction("parse", parameters)) {
						try (V8Array procedureObjectParamArray = V8Utils.newV8Array(v8, procedureObject)) {
							jsProcedure.executeVoidFunction("fromObject", procedureObjectParamArray);
						}
					}
				}
			}

			log.d("Procedure data file loaded");
		}, v8ExecutionContext::post);

		// Title, offline metadata and thumbnail branch off the same chain independently. An
		// earlier failure in the chain reaches each branch's exceptionally and fails that future
		// too.
		executionFuture.thenRunAsync(() -> V8Utils.resolveStringPromiseFunction(jsProcedure, "getTitle", titleFuture), v8ExecutionContext::post)
				.exceptionally((e) -> {
					titleFuture.completeExceptionally(e);
					return null;
				});

		executionFuture.thenRunAsync(() -> {
			try (V8Object offlineExecResponse = jsProcedure.executeObjectFunction("convertToOffline", null)) {
				try (V8Object resourceMap = offlineExecResponse.getObject("resourceMap")) {
					OfflineProcedureMetadata offlineProcedureMetadata = new OfflineProcedureMetadata(
							offlineExecResponse.getString("procedure"), new HashMap<>()
					);

					// The asset mapping is the inverse of the resource map
					for (String key : resourceMap.getKeys()) {
						// For example, a resourceMap of {"a.png": "local/1.png"} becomes an
						// assetMapping of {"local/1.png": "a.png"}. If two keys share a value, the
						// key read last wins.
						String value = resourceMap.get(key).toString();
						offlineProcedureMetadata.assetMapping.put(value, key);
					}

					offlineProcedureMetadataCompletableFuture.complete(offlineProcedureMetadata);
				}
			}
		}, v8ExecutionContext::post).exceptionally((e) -> {
			offlineProcedureMetadataCompletableFuture.completeExceptionally(e);
			return null;
		});

		executionFuture.thenRunAsync(() -> {
			// A null or empty thumbnail string completes the future with null. A relative one is
			// resolved against the procedure URL.
			String thumbnailUrlString = V8Utils.executeStringFunction(jsProcedure, "getThumbnail", null);

			Uri uri = null;

			if (thumbnailUrlString != null && !thumbnailUrlString.isEmpty()) {
				uri = getAbsoluteUri(this.url, Uri.parse(thumbnailUrlString));
			}

			thumbnailFuture.complete(uri);
		}, v8ExecutionContext::post).exceptionally((e) -> {
			thumbnailFuture.completeExceptionally(e);

			return null;
		});

		// load() finishes only when start() settles, which is after the data file has been
		// applied.
		return executionFuture.thenComposeAsync((prevExecResult) -> start(v8), v8ExecutionContext::post);
	}

	/**
	 * Passes the connection object to the script's start and adapts the returned promise. A
	 * resolve completes the future with null; a reject completes it exceptionally with the
	 * rejection values.
	 */
	private CompletableFuture<?> start(V8 v8) {
		CompletableFuture<?> future = new CompletableFuture<>();

		try (V8Object connectionObject = newConnectionObject(v8)) {
			try (V8Array parameters = V8Utils.newV8Array(v8, connectionObject)) {
				try (V8Object execResult = jsProcedure.executeObjectFunction("start", parameters)) {
					V8Utils.callPromiseThenAsVoid(v8, execResult, (receiver, resolveParameters) -> future.complete(null),
							(receiver, rejectParameters) -> {
								V8Utils.completeExceptionally(future, rejectParameters);
							});
				}
			}
		}

		return future;
	}

	/**
	 * Bridge that the script calls. get(url, accept) reads a resource through the IO pool, and
	 * lookup(key) queries the id-resolution service; both return script promises backed by Java
	 * futures. The caller closes the returned object.
	 */
	private V8Object newConnectionObject(V8 v8) {
		return (V8Object) new V8Object(v8)
				.registerJavaMethod((JavaCallback) (receiver, parameters) -> {
					String urlString = V8Utils.getElementAsString(parameters, 0);

					String acceptHeaderValue = V8Utils.getElementAsString(parameters, 1);

					CompletableFuture<String> future = readAsUtf8StringAsync(urlString, acceptHeaderValue, null);

					return V8Utils.convertCompletableFutureToPromise(v8, v8ExecutionContext, log, future);
				}, "get")
				.registerJavaMethod((JavaCallback) (receiver, parameters) -> {
					String irsUrnKey = V8Utils.getElementAsString(parameters, 0);

					CompletableFuture<String> future = getIrsLookupValueAsync(irsUrnKey);

					return V8Utils.convertCompletableFutureToPromise(v8, v8ExecutionContext, log, future);
				}, "lookup");
	}

	private CompletableFuture<String> getIrsLookupValueAsync(String urn) {
		CompletableFuture<String> future = doAsyncIoOperation(() -> getIrsLookupValue(urn));

		future.whenComplete((utf8String, t) -> {
			if (t == null) {
				log.log(Log.DEBUG, "getIrsLookupValueAsync(%s) succeeded; result: %s", urn, utf8String);
			} else {
				log.log(Log.ERROR, t, "getIrsLookupValueAsync(%s) failed", urn);
			}
		});

		return future;
	}

	/**
	 * Blocks its IO thread: the identity request task runs synchronously, and future.get() waits
	 * for one of its callbacks.
	 */
	private String getIrsLookupValue(String urn) throws CompletionException {
		return TGXUtils.asSupplier(() -> {
			String url = Uri.parse(TGXSettingsProvider.getProvider().getExperienceServerUrl()).buildUpon()
					.path("/ExperienceService/id-resolution/resolutions")
					.query("key=" + TGXUtils.urlDecode(urn))
					.build().toString();

			CompletableFuture<String> future = new CompletableFuture<String>();

			TGXIdentityRequestCallback callback = new TGXIdentityRequestCallback() {
				@Override
				public void onLoadStarted() {
				}

				@Override
				public void onError(Throwable error, int httpResponseCode) {
					// Keeps the HTTP status when there is no exception; a 404 becomes an
					// IOException with the message "httpResponseCode=404".
					if (error == null) {
						error = new IOException("httpResponseCode=" + httpResponseCode);
					}

					future.completeExceptionally(error);
				}

				@Override
				public void onSuccess(JSONArray jsonArrayResponse) {
					if (jsonArrayResponse != null && jsonArrayResponse.length() > 0) {
						JSONObject jsonObject = jsonArrayResponse.optJSONObject(0);

						if (jsonObject != null) {
							String value = jsonObject.optString("value", null);

							if (value != null) {
								future.complete(value);
							}
						}
					}

					// After a successful complete(value) this call has no effect. It fails the
					// future only when the array is empty, its first entry is not an object, or
					// that entry has no "value".
					future.completeExceptionally(new IOException("No IRS result found"));
				}
			};

			TGXIdentityRequestTask task = new TGXIdentityRequestTask(null, url, callback);

			task.run();

			return future.get();
		}).get();
	}

	/**
	 * Handles one step per call. A step is indexed, stored and announced to listeners, and the
	 * next read is posted as a new V8 task. A null step marks the end and completes the current
	 * steps future.
	 */
	private void loadSteps(V8 v8) {
		getNextStepFromSxsl(v8).thenAccept((step) -> {
			if (step != null) {
				doStepsOperation((steps) -> {
					// The index is the list size before the add, so steps are numbered 0, 1, 2 and
					// so on in load order.
					step.setIndex(steps.size());

					return steps.add(step);
				});

				log.log(Log.DEBUG, "Successfully loaded step from SXSL: %s", step);

				callLoadStepListeners(loadStepsFutureRef.get());

				v8ExecutionContext.post(this::loadSteps);
			} else {
				log.d("All SXSL steps read successfully");

				loadStepsFutureRef.get().complete(null);
			}
		}).exceptionally((e) -> {
			log.e("Attempt to load step from SXSL failed", e);

			loadStepsFutureRef.get().completeExceptionally(e);

			return null;
		});
	}

	private CompletableFuture<Step> getNextStepFromSxsl(V8 v8) {
		CompletableFuture<Step> future = new CompletableFuture<>();

		try (V8Object execResult = jsProcedure.executeObjectFunction("getNextStep", null)) {
			V8Utils.callPromiseThenAsVoid(v8, execResult, (receiver, resolveParameters) -> {
				Step step = convertToStep(resolveParameters);

				future.complete(step);
			}, (receiver, rejectParameters) -> {
				V8Utils.completeExceptionally(future, rejectParameters);
			});
		}

		return future;
	}

	/**
	 * The first resolved value is the step object. Anything else, such as undefined at the end of
	 * the procedure, yields null.
	 */
	private Step convertToStep(V8Array resolveParameters) {
		try (V8Holder holder = V8Holder.v8Holder(V8Utils.getElement(resolveParameters, 0))) {
			Object value = holder.get();

			if (value instanceof V8Object) {
				return new Step(this, (V8Object) value);
			} else {
				return null;
			}
		}
	}

	/**
	 * This is the only guard for steps and currentStepIndex, and every other thread that needs
	 * them waits on this lock while the function runs.
	 */
	private <T> T doStepsOperation(Function<List<Step>, T> function) {
		synchronized (steps) {
			return function.apply(steps);
		}
	}

	private void callLoadStepListeners(CompletableFuture<?> loadStepsFuture) {
		for (Consumer<CompletableFuture<?>> listener : stepLoadListeners) {
			listener.accept(loadStepsFuture);
		}
	}

	/**
	 * Listeners also hear the final completion, which is how waiting isStepCountAtLeast calls
	 * learn that loading has ended.
	 */
	private void setupLoadStepsFuture(CompletableFuture<?> loadStepsFuture) {
		loadStepsFuture.whenComplete((stepCount, t) -> {
			callLoadStepListeners(loadStepsFuture);
		});

		registerFuture(loadStepsFuture);
	}

	/**
	 * The second cancel pass catches futures registered while the executors were being shut down.
	 */
	public void destroy() {
		cancelFuturesOnDestroy();
		v8ExecutionContext.shutdownNow();
		ioExecutor.shutdownNow();
		cancelFuturesOnDestroy();
	}

	private void cancelFuturesOnDestroy() {
		for (CompletableFuture<?> future : futuresToCancelOnDestroy) {
			future.cancel(true);
		}
	}

	public void lowMemoryNotification() {
		v8ExecutionContext.lowMemoryNotification();
	}

	public CompletableFuture<?> load() {
		return TGXUtils.getSeparateFutureForCaller(loadProcedureFuture);
	}

	public CompletableFuture<Long> getLastModifiedDate() {
		return TGXUtils.getSeparateFutureForCaller(lastModifiedDateFuture);
	}

	public CompletableFuture<String> getTitle() {
		return TGXUtils.getSeparateFutureForCaller(titleFuture);
	}

	public CompletableFuture<Uri> getThumbnail() {
		return TGXUtils.getSeparateFutureForCaller(thumbnailFuture);
	}

	/** Runs the supplied operation only after all previously queued current step state operations have completed **/
	private <T> CompletableFuture<T> queueCurrentStepStateOperation(Supplier<CompletableFuture<T>> futureSupplier) {
		CompletableFuture<T> future = new CompletableFuture<T>();
		CompletableFuture<?> lastFuture;

		while (true) {
			lastFuture = lastCurrentStepStateFuture.get();

			if (lastCurrentStepStateFuture.compareAndSet(lastFuture, future)) {
				break;
			}
		}

		lastFuture.whenComplete((x, t) -> {
			TGXUtils.completeWith(future, futureSupplier.get());
		});

		return future;
	}

	public CompletableFuture<Step> getCurrentStep() {
		return queueCurrentStepStateOperation(() -> {
			// Returns null when no step is current (-1) or when the index is past the loaded
			// steps.
			return CompletableFuture.completedFuture(doStepsOperation((steps) -> {
				if (currentStepIndex >= 0 && currentStepIndex < steps.size()) {
					return steps.get(currentStepIndex);
				} else {
					return null;
				}
			}));
		});
	}

	public CompletableFuture<Integer> getCurrentStepIndex() {
		return queueCurrentStepStateOperation(() -> {
			return CompletableFuture.completedFuture(doStepsOperation((steps) -> {
				return currentStepIndex;
			}));
		});
	}

	public CompletableFuture<Step> gotoPreviousStep() {
		return queueCurrentStepStateOperation(() -> {
			return CompletableFuture.completedFuture(doStepsOperation((steps) -> {
				// From index 2 this moves to 1 and returns that step. From 0 or -1 it sets the
				// index to -1 and returns null.
				if (currentStepIndex > 0) {
					return steps.get(--currentStepIndex);
				} else {
					currentStepIndex = -1;

					return null;
				}
			}));
		});
	}

	public CompletableFuture<Step> gotoNextStep() {
		return queueCurrentStepStateOperation(() -> {
			// The index is read inside the queued operation, so earlier queued moves are already
			// applied. From -1 this moves to step 0.
			int indexToUse = doStepsOperation((steps) -> {
				return currentStepIndex;
			});

			return getStep(indexToUse + 1, true);
		});
	}

	public CompletableFuture<Step> gotoStep(int index) {
		return queueCurrentStepStateOperation(() -> {
			return getStep(index, true);
		});
	}

	/**
	 * Leaves the current index alone and is not queued behind navigation calls.
	 */
	public CompletableFuture<Step> getStep(int index) {
		return getStep(index, false);
	}

	private CompletableFuture<Step> getStep(int index, boolean setAsCurrentStep) {
		// For a negative index, setAsCurrentStep clears the current step. In both cases the method
		// returns null without waiting.
		if (index < 0) {

			if (setAsCurrentStep) {
				doStepsOperation((steps) -> {
					return currentStepIndex = -1;
				});
			}

			return CompletableFuture.completedFuture(null);
		}

		// Waits until one step past the requested one is loaded or loading ends; index 3 waits for
		// 5 steps. A loaded step is returned even if loading later failed. Past the end, a load
		// error is rethrown; otherwise the current index is clamped to the last step (size 3 gives
		// 2) and null is returned.
		return isStepCountAtLeast(index + 2).handle((bool, t) -> doStepsOperation((steps) -> {
			final int size = steps.size();

			if (index < size) {
				if (setAsCurrentStep) {
					currentStepIndex = index;
				}

				return steps.get(index);
			} else {
				if (t != null) {
					throw TGXUtils.asCompletionException(t);
				}

				if (setAsCurrentStep) {
					currentStepIndex = size - 1;
				}

				return null;
			}
		}));
	}

	/**
	 * Completes true as soon as minimumStepCount steps exist. It completes false when loading ends
	 * with fewer, and exceptionally when loading fails with fewer.
	 */
	private CompletableFuture<Boolean> isStepCountAtLeast(int minimumStepCount) {
		CompletableFuture<?> loadStepsFuture = loadStepsFutureRef.get();

		final boolean isDone = loadStepsFuture.isDone();

		// Loading finished normally, so the list can no longer grow and the answer is final now.
		if (isDone && !loadStepsFuture.isCompletedExceptionally()) {
			return CompletableFuture.completedFuture(doStepsOperation((steps) -> steps.size() >= minimumStepCount));
		}

		if (doStepsOperation((steps) -> steps.size() >= minimumStepCount)) {
			return CompletableFuture.completedFuture(true);
		}

		CompletableFuture<Boolean> future = new CompletableFuture<Boolean>();

		// Runs after each step load and when the steps future completes. A failed steps future is
		// forwarded to this future through exceptionally.
		Consumer<CompletableFuture<?>> listener = (loadStepsFutureCallback) -> {
			boolean isDoneCallback = loadStepsFutureCallback.isDone();

			if (doStepsOperation((steps) -> steps.size() >= minimumStepCount)) {
				future.complete(true);
			} else if (isDoneCallback) {
				loadStepsFutureCallback.thenRun(() -> future.complete(false))
				                       .exceptionally((e) -> {
					                       future.completeExceptionally(e);
					                       return null;
				                       });
			}
		};

		log.log(Log.DEBUG, "isStepCountAtLeast: starting to listen for step loads (minimumStepCount: %s)", minimumStepCount);

		stepLoadListeners.add(listener);

		future.whenComplete((x, t) -> {
			stepLoadListeners.remove(listener);

			if (t == null) {
				log.log(Log.DEBUG, "isStepCountAtLeast: listener (minimumStepCount: %s) completed; result: %s", minimumStepCount, x);
			} else {
				log.log(Log.ERROR, t, "isStepCountAtLeast: listener (minimumStepCount: %s) completed exceptionally", minimumStepCount);
			}
		});

		// If the previous load failed, a new steps future starts here. The reference is read again
		// below, so the listener follows the retry.
		retryLoadStepsAsNeeded();

		loadStepsFuture = loadStepsFutureRef.get();

		// Covers a steps future that completed before the listener was added, which would
		// otherwise never notify it.
		if (loadStepsFuture.isDone()) {
			listener.accept(loadStepsFuture);
		}

		return future;
	}

	/**
	 * Retries only when step loading failed but the procedure itself loaded. The CAS lets only one
	 * of several concurrent callers start the retry. Reading continues with the script's next
	 * getNextStep, appending after the steps already stored.
	 */
	private void retryLoadStepsAsNeeded() {
		CompletableFuture<?> future = loadStepsFutureRef.get();

		if (future.isCompletedExceptionally() && !loadProcedureFuture.isCompletedExceptionally()) {
			CompletableFuture<?> newFuture = new CompletableFuture<>();

			if (loadStepsFutureRef.compareAndSet(future, newFuture)) {

				log.d("Trying once again to load steps...");

				v8ExecutionContext.post(this::loadSteps);

				setupLoadStepsFuture(newFuture);
			}
		}
	}

	/**
	 * On failure the exception carries the number of steps loaded before it, for example a
	 * stepCountSoFar of 4.
	 */
	public CompletableFuture<Integer> getStepCount() {
		retryLoadStepsAsNeeded();

		return loadStepsFutureRef.get()
		                         .thenApply((x) -> doStepsOperation((steps) -> steps.size()))
		                         .exceptionally((t) -> {
			                         throw new GetStepCountFailureException(t, doStepsOperation((steps) -> steps.size()));
		                         });
	}

	public CompletableFuture<OfflineProcedureMetadata> getOfflineProcedureMetadata() {
		return TGXUtils.getSeparateFutureForCaller(offlineProcedureMetadataCompletableFuture);
	}

	public enum MediaType {
		IMAGE, VIDEO;

		/**
		 * Holds the lowercase names "image" and "video". The lookup is case-sensitive, so "IMAGE"
		 * yields null.
		 */
		private static Map<String, MediaType> stringToMediaTypes = new HashMap<String, MediaType>(values().length * 2, 0.5f);

		static {
			for (MediaType mediaType : values()) {
				stringToMediaTypes.put(mediaType.name().toLowerCase(), mediaType);
			}
		}

		private static MediaType fromString(String string) {
			return stringToMediaTypes.get(string);
		}
	}

	public static final class Media {
		public final MediaType type;
		public final Uri uri;
		public final Uri thumbnailUri;

		private Media(MediaType type, Uri uri, Uri thumbnailUri) {
			this.type = type;
			this.uri = uri;
			this.thumbnailUri = thumbnailUri;
		}

		/**
		 * Returns null for an unknown type, and Step then drops the entry. The thumbnail is read
		 * only when the procedure URL is not a file URL, so local procedures always get a null
		 * thumbnailUri.
		 */
		private static Media newMedia(URL sxlsProcedureUrl, V8Object jToJSONConventionObject) {
			String typeStr = V8Utils.getAsString(jToJSONConventionObject, "type");

			MediaType type = MediaType.fromString(typeStr);

			if (type == null) {
				log.log(Log.WARN, "Unknown media type: %s", typeStr);

				return null;
			}

			String uriStr = V8Utils.getAsString(jToJSONConventionObject, "url");

			Uri uri = null;

			if (uriStr != null && !uriStr.isEmpty()) {
				uri = getAbsoluteUri(sxlsProcedureUrl, Uri.parse(uriStr));
			}

			Uri thumbnailUri = null;

			if (!Objects.equals(sxlsProcedureUrl.getProtocol(), "file")) {
				uriStr = V8Utils.getAsString(jToJSONConventionObject, "thumbnail");

				if (uriStr != null && !uriStr.isEmpty()) {
					thumbnailUri = getAbsoluteUri(sxlsProcedureUrl, Uri.parse(uriStr));
				}
			}

			return new Media(type, uri, thumbnailUri);
		}

		@Override
		public String toString() {
			return "{type: " + type + ", uri:" + uri + "}";
		}

		@Override
		public int hashCode() {
			// Equality and hash use only type and uri, so two media that differ only in
			// thumbnailUri are equal.
			return Objects.hash(type, uri);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Media) {
				Media mediaOther = (Media) obj;

				return (type == mediaOther.type) && Objects.equals(uri, mediaOther.uri);
			} else {
				return false;
			}
		}
	}

	public static final class Step {
		final private SXSLProcedure sxslProcedure;
		private final CompletableFuture<String> descriptionFuture;
		public final String id;
		public final List<Media> mediaList;
		private int index;

		/**
		 * Reads id and media from the script step object while it is open. Only the description is
		 * resolved later, through a promise, and that future is registered so destroy() cancels
		 * it.
		 */
		private Step(SXSLProcedure sxslProcedure, V8Object step) {
			this.sxslProcedure = sxslProcedure;

			descriptionFuture = new CompletableFuture<String>();

			V8Utils.resolveStringPromiseFunction(step, "getDescription", descriptionFuture);

			sxslProcedure.registerFuture(descriptionFuture);

			id = V8Utils.executeStringFunction(step, "getId", null);

			// Stays -1 until loadSteps assigns the step's position in the list.
			index = -1;

			try (V8Array jMediaList = step.executeArrayFunction("getMedia", null)) {
				int mediaCount = jMediaList.length();

				List<Media> list = new ArrayList<Media>(mediaCount);

				for (int i = 0; i < mediaCount; i++) {
					// Null entries are skipped, and so is any media with an unknown type.
					try (V8Object jMedia = V8Utils.getElement(jMediaList, i, V8Object.class)) {
						if (jMedia != null) {
							Media media = Media.newMedia(sxslProcedure.url, jMedia);

							if (media != null) {
								list.add(media);
							}
						}
					}
				}

				mediaList = Collections.unmodifiableList(list);
			}
		}

		public CompletableFuture<String> getDescription() {
			return TGXUtils.getSeparateFutureForCaller(descriptionFuture);
		}

		public boolean isFirst() {
			// Compares by identity with the first stored step.
			return sxslProcedure.doStepsOperation((steps) -> !steps.isEmpty() && this == steps.get(0));
		}

		public boolean isLast() {
			CompletableFuture<?> loadStepsFuture = sxslProcedure.loadStepsFutureRef.get();

			// While loading is unfinished or has failed, more steps may still follow, so no step
			// counts as last.
			if (loadStepsFuture.isDone() && !loadStepsFuture.isCompletedExceptionally()) {
				return sxslProcedure.doStepsOperation((steps) -> !steps.isEmpty() && this == steps.get(steps.size() - 1));
			} else {
				return false;
			}
		}

		public int getIndex() {
			return index;
		}

		private void setIndex(int index) {
			this.index = index;
		}

		@Override
		public String toString() {
			// Calls isFirst and isLast, and each of them takes the steps lock.
			return String.format("step: id=%s, description=%s, mediaList=%s, index=%s, isFirst=%s, isLast=%s", id, TGXUtils.toString(descriptionFuture), mediaList, index, isFirst(), isLast());
		}
	}

	public static class OfflineProcedureMetadata {
		public final String updatedProcedureJSON;
		public final Map<String, String> assetMapping;
		/**
		 * Left null by the constructor and set only through setLastModifiedDate.
		 */
		private Long lastModifiedDate;

		public OfflineProcedureMetadata(String procedureJson, Map<String,String> assetMapping){
			this.updatedProcedureJSON = procedureJson;
			this.assetMapping = assetMapping;
		}

		public Long getLastModifiedDate() {
			return lastModifiedDate;
		}

		public void setLastModifiedDate(Long lastModifiedDate) {
			this.lastModifiedDate = lastModifiedDate;
		}
	}

	private static Uri getAbsoluteUri(URL sxslProcedureUrl, Uri uri) {
		if (!uri.isOpaque() && uri.isRelative()) {
			try {
				URL imageUrl = new URL(sxslProcedureUrl, uri.toString());

				uri = Uri.parse(imageUrl.toString());
			} catch (MalformedURLException e) {
				log.log(Log.WARN, e, "new URL(%s, %s) failed, using Uri class instead", sxslProcedureUrl, uri);

				// The fallback keeps the procedure URL's scheme and host and takes the reference's
				// query and fragment. A path starting with "/" replaces the base path; any other
				// path is appended after the base's whole path, so "/p/proc.json" plus "a.png"
				// gives "/p/proc.json/a.png".
				Uri.Builder uriBuilder = Uri.parse(sxslProcedureUrl.toString()).buildUpon()
				                            .query(uri.getQuery())
				                            .fragment(uri.getFragment());

				String encodedPath = uri.getEncodedPath();

				if (encodedPath != null) {
					if (encodedPath.startsWith("/")) {
						uriBuilder.encodedPath(encodedPath);
					} else {
						uriBuilder.appendEncodedPath(encodedPath);
					}
				}

				uri = uriBuilder.build();
			}
		}

		return uri;
	}

	/**
	 * Carries the number of steps loaded before the failure, so that count is not lost when
	 * loading fails.
	 */
	public static final class GetStepCountFailureException extends CompletionException {
		public final int stepCountSoFar;

		private GetStepCountFailureException(Throwable cause, int stepCountSoFar) {
			super(cause);

			this.stepCountSoFar = stepCountSoFar;
		}
	}
}
