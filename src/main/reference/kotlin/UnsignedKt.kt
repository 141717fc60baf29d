/*
 * Gathers unrelated top-level helpers under one JVM class. They cover collection and channel
 * factories, coroutine start-up, file text writing, WorkManager and Room database checks, tracing
 * through reflection, input-method EditorInfo extras and certificate loading from resources. A few
 * of them chain together. iterator and startCoroutineCancellable both build on
 * createCoroutineUnintercepted, and the latter also goes through intercepted. dropFtsSyncTriggers
 * relies on createListBuilder and build, isEnabled shares the cached Trace reflection fields and
 * reports failures through handleException, setInitialSurroundingText stores its result through
 * setSurroundingText, and appendText and writeText both encode through writeTextImpl.
 */
@file:JvmName("UnsignedKt")

package kotlin

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Trace
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.annotation.ArrayRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DirectionsWalk
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.os.BuildCompat
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.health.platform.client.error.ErrorCode
import androidx.health.platform.client.error.ErrorStatus
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.savedstate.SavedStateRegistryOwner
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase
import androidx.tracing.TraceApi29Impl
import androidx.work.Configuration
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Uninterruptibles
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Collections
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.collections.builders.ListBuilder
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.sequences.SequenceBuilderIterator
import kotlin.sequences.SequenceScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBufferedChannel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.garvitec.CommandResult
import org.garvitec.Live
import org.garvitec.R
import org.garvitec.data.SessionEntity
import org.garvitec.protocol.BeltStatus
import org.garvitec.protocol.FinalSession
import org.garvitec.protocol.PadCommand
import org.garvitec.ui.DayTotals


@JvmField var sAsyncTraceBeginMethod: Method? = null

@JvmField var sAsyncTraceEndMethod: Method? = null

/**
 * Cached reflective handle for Trace.isTagEnabled. isEnabled fills it on its first call below API
 * 29 and reuses it after that.
 */
@JvmField var sIsTagEnabledMethod: Method? = null

/**
 * Trace tag value read by reflection together with sIsTagEnabledMethod. It stays 0 until that
 * lookup succeeds.
 */
@JvmField var sTraceTagApp: Long = 0L

public fun <T> lazy(initializer: () -> T): Lazy<T> {
  // The returned Lazy synchronizes its first evaluation, so concurrent readers see a single
  // initializer run.
  return SynchronizedLazyImpl(initializer)
}

public fun <T> unsafeLazy(initializer: () -> T): Lazy<T> {
  // This Lazy takes no lock, so two threads reading it at once may each run the initializer.
  return UnsafeLazyImpl(initializer)
}

public fun <E> Channel(
  capacity: Int = Channel.RENDEZVOUS,
  onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
): Channel<E> =
  when (capacity) {
    // With SUSPEND this is a true rendezvous channel. Any other overflow policy turns it into a
    // one-slot buffer that applies that policy.
    Channel.RENDEZVOUS ->
      if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(Channel.RENDEZVOUS) // an efficient implementation of rendezvous channel
      else ConflatedBufferedChannel(1, onBufferOverflow)
    Channel.CONFLATED -> {
      // CONFLATED already means keeping only the latest element, so combining it with another
      // overflow policy is rejected with IllegalArgumentException.
      require(onBufferOverflow == BufferOverflow.SUSPEND) { "CONFLATED capacity cannot be used with non-default onBufferOverflow" }
      ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST)
    }
    Channel.UNLIMITED -> BufferedChannel(Channel.UNLIMITED) // ignores onBufferOverflow: it has buffer, but it never overflows
    // With SUSPEND the channel uses the library's default buffer size instead of a caller-given
    // number.
    Channel.BUFFERED ->
      if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(Channel.CHANNEL_DEFAULT_CAPACITY)
      else ConflatedBufferedChannel(1, onBufferOverflow)
    else -> {
      // For an explicit size such as 64, SUSPEND makes senders wait when the buffer is full. Other
      // policies drop elements instead, so sends never suspend.
      if (onBufferOverflow === BufferOverflow.SUSPEND) {
        BufferedChannel(capacity)
      } else {
        ConflatedBufferedChannel(capacity, onBufferOverflow)
      }
    }
  }


/**
 * Compares the slice from offset to offset+length with other element by element using equals. A
 * size mismatch returns false before any element is read. The caller must keep the slice inside
 * the array bounds.
 */
fun <T> Array<T>.subarrayContentEquals(offset: Int, length: Int, other: List<*>): Boolean {
  if (length != other.size) {
    return false
  }
  for (i in 0 until length) {
    if (this[offset + i] != other[i]) {
      return false
    }
  }
  return true
}

/**
 * Renders the slice like a list, for example [1, 2]. The initial capacity is only a size guess. An
 * element that is the collection itself is printed as a marker, which avoids endless recursion
 * through its toString.
 */
fun <T> Array<T>.subarrayContentToString(offset: Int, length: Int, thisCollection: AbstractMutableList<T>): String {
  val builder = StringBuilder(length * 3 + 2)
  builder.append("[")
  for (i in 0 until length) {
    if (i > 0) {
      builder.append(", ")
    }
    val element = this[offset + i]
    if (element === thisCollection) {
      builder.append("(this Collection)")
    } else {
      builder.append(element)
    }
  }
  return builder.append("]").toString()
}

public fun File.appendText(text: String, charset: Charset = Charsets.UTF_8) {
  // The second constructor argument opens the file in append mode. use closes the stream even when
  // encoding throws.
  FileOutputStream(this, true).use { it.writeTextImpl(text, charset) }
}

/**
 * Freezes the builder by setting isReadOnly after the mutability check. An empty builder yields
 * the shared ListBuilder.Empty instead of itself.
 */
fun <E> build(builder: ListBuilder<E>): List<E> {
  builder.checkIsMutable()
  builder.isReadOnly = true
  return if (builder.length > 0) builder else ListBuilder.Empty
}

fun checkContentUriTriggerWorkerLimits(
  workDatabase: WorkDatabase,
  configuration: Configuration,
  continuation: WorkContinuationImpl,
) {
  // Walks the continuation and every ancestor reachable through parents using an explicit stack.
  // newCount sums the work requests whose constraints have content URI triggers.
  val continuations = mutableListOf(continuation)
  var newCount = 0
  while (continuations.isNotEmpty()) {
    val current = continuations.removeLast()
    newCount += current.work.count { it.workSpec.constraints.hasContentUriTriggers() }
    current.parents?.let { continuations.addAll(it) }
  }
  // If nothing new uses content URI triggers, the database is never queried.
  if (newCount == 0) return
  val alreadyEnqueuedCount = workDatabase.workSpecDao().countNonFinishedContentUriTriggerWorkers()
  val limit = configuration.contentUriTriggerWorkersLimit
  // The limit is inclusive. With limit 8, 6 already enqueued and 3 new, the total of 9 exceeds it
  // and the enqueue is rejected. With 2 new, the total of 8 passes.
  if (alreadyEnqueuedCount + newCount > limit) {
    throw IllegalArgumentException(
      "Too many workers with contentUriTriggers are enqueued:\n" +
        "contentUriTrigger workers limit: " + limit + ";\n" +
        "already enqueued count: " + alreadyEnqueuedCount + ";\n" +
        "current enqueue operation count: " + newCount + ".\n" +
        "To address this issue you can: \n" +
        "1. enqueue less workers or batch some of workers with content uri triggers together;\n" +
        "2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\n" +
        "Please beware that workers with content uri triggers immediately occupy slots in JobScheduler so no updates to content uris are missed."
    )
  }
}

fun checkNotNull(value: Any?, message: String) {
  if (value == null) {
    throw NullPointerException(message)
  }
}

/**
 * Exposes the flow as Compose state that only collects while the lifecycle is at least STARTED.
 */
@Composable
fun <T> StateFlow<T>.collectAsStateWithLifecycle(): State<T> {
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val minActiveState = Lifecycle.State.STARTED
  val context: CoroutineContext = EmptyCoroutineContext
  // The state starts from the flow's current value. The keys restart the producer when the flow,
  // lifecycle, minimum state or context change.
  return produceState(value, this, lifecycle, minActiveState, context) {
    // repeatOnLifecycle starts the block each time the lifecycle reaches STARTED and cancels it
    // when it drops below. Values emitted while stopped are missed, but the flow's latest value
    // arrives on restart.
    lifecycle.repeatOnLifecycle(minActiveState) {
      if (context == EmptyCoroutineContext) {
        this@collectAsStateWithLifecycle.collect { this@produceState.value = it }
      } else {
        withContext(context) {
          this@collectAsStateWithLifecycle.collect { this@produceState.value = it }
        }
      }
    }
  }
}

/** Creates an error status, falling back to code 10007 when [code] is not a known error code. */
public fun create(code: Int, message: String): ErrorStatus {
  // Reflects over ErrorCode's declared fields of type int and reads each one as a static value.
  // The first value equal to code is kept. For example, a code matching none of them, or a field
  // that cannot be read, leads to the 10007 fallback.
  val supportedCode =
    ErrorCode::class.java.declaredFields
      .filter { it.type.isAssignableFrom(Int::class.javaPrimitiveType!!) }
      .map {
        try {
          it.get(null) as Int
        } catch (e: IllegalAccessException) {
          10007
        }
      }
      .firstOrNull { it == code }
      ?: 10007

  return ErrorStatus(supportedCode, message)
}

@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
  receiver: R,
  completion: Continuation<T>,
): Continuation<Unit> {
  // Compiled suspend lambdas already know how to build their own state machine, so the call is
  // delegated to their create.
  if (this is BaseContinuationImpl) {
    return create(receiver, completion)
  }
  // Any other suspend function type is called directly as a two-argument function, with the
  // continuation as the last argument.
  val block = this as (R, Continuation<T>) -> Any?
  val context = completion.context
  // Not a compiled suspend lambda: wrap it in a continuation that runs it once.
  return if (context === EmptyCoroutineContext) {
    // An empty context gets a RestrictedContinuationImpl, which carries no interceptor. This is
    // the form used for restricted suspension such as sequence builders.
    object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
      private var label = 0

      /**
       * Runs as a small state machine. Label 0 rethrows a failed start result, then runs the
       * block. If the block suspends, its later resume arrives at label 1, which unwraps the
       * result. Any further resume hits the error branch.
       */
      override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
          0 -> {
            label = 1
            result.getOrThrow()
            block(receiver, this as Continuation<T>)
          }
          1 -> {
            label = 2
            result.getOrThrow()
          }
          else -> error("This coroutine had already completed")
        }
    }
  } else {
    // A non-empty context gets a ContinuationImpl bound to that context, so intercepted can later
    // hand it to a dispatcher.
    object : ContinuationImpl(completion as Continuation<Any?>, context) {
      private var label = 0

      override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
          0 -> {
            label = 1
            result.getOrThrow()
            block(receiver, this as Continuation<T>)
          }
          1 -> {
            label = 2
            result.getOrThrow()
          }
          else -> error("This coroutine had already completed")
        }
    }
  }
}

/**
 * The initial capacity is 10, and the builder grows as elements are added.
 */
fun <E> createListBuilder(): ListBuilder<E> = ListBuilder(10)

fun dropFtsSyncTriggers(database: FrameworkSQLiteDatabase) {
  // Names are collected first and the cursor is closed before any DROP runs, so sqlite_master is
  // not changed while it is still being read.
  val existingTriggers = createListBuilder<String>()
  database.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { cursor ->
    while (cursor.moveToNext()) {
      existingTriggers.add(cursor.getString(0))
    }
  }
  for (triggerName in build(existingTriggers)) {
    // Only triggers with this prefix are dropped. Every other trigger is left in place.
    if (triggerName.startsWith("room_fts_content_sync_")) {
      database.execSQL("DROP TRIGGER IF EXISTS $triggerName")
    }
  }
}


/**
 * Pairs the spec's id with its generation, so two generations of the same work are told apart.
 */
fun WorkSpec.generationalId(): WorkGenerationalId = WorkGenerationalId(id, generation)

/**
 * Searches from this view up through each parent that is a View. It returns the first savedstate
 * owner found in a view tag, or null once the chain reaches a non-View parent.
 */
fun View.get(): SavedStateRegistryOwner? =
  generateSequence(this) { view -> view.parent as? View }
    .mapNotNull { view ->
      view.getTag(androidx.savedstate.R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner
    }
    .firstOrNull()

/**
 * Returns the value of a future that must already be complete. A pending future is an error rather
 * than something to wait for.
 */
fun <V> getDone(future: ListenableFuture<V>): V {
  if (!future.isDone) {
    // The message uses the future's toString. If that throws, the message falls back to class name
    // plus identity hash, and the exception is logged instead of replacing the real error.
    val shown =
      try {
        future.toString()
      } catch (e: Exception) {
        val objectToString = future.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(future))
        Logger.getLogger("com.google.common.base.Strings")
          .log(Level.WARNING, "Exception during lenientFormat for $objectToString", e)
        "<" + objectToString + " threw " + e.javaClass.name + ">"
      }
    throw IllegalStateException("Future was expected to be done: $shown")
  }
  // The future is already done, so this returns at once without blocking. Failure or cancellation
  // surfaces as the exceptions Guava defines for this call.
  return Uninterruptibles.getUninterruptibly(future)
}

fun handleException(methodName: String, exception: Exception) {
  // Failures thrown inside the reflectively called method are rethrown. A RuntimeException is
  // rethrown as is, and any other cause is wrapped in a RuntimeException.
  if (exception is InvocationTargetException) {
    val cause = exception.cause
    if (cause is RuntimeException) {
      throw cause
    }
    throw RuntimeException(cause)
  }
  // Lookup and access failures are only logged, so the caller goes on with its own fallback value.
  Log.v("Trace", "Unable to call $methodName via reflection", exception)
}

@Suppress("UNCHECKED_CAST")
public fun <T> Continuation<T>.intercepted(): Continuation<T> =
  ((this as? ContinuationImpl)?.intercepted() as Continuation<T>?) ?: this

fun isEnabled(): Boolean {
  // From API 29 the public tracing API is used and the reflection below is skipped.
  if (Build.VERSION.SDK_INT >= 29) {
    return TraceApi29Impl.isEnabled()
  }
  try {
    // The field and method are looked up once, then reused on later calls through the cached
    // top-level fields.
    if (sIsTagEnabledMethod == null) {
      sTraceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
      sIsTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
    }
    return sIsTagEnabledMethod!!.invoke(null, sTraceTagApp) as Boolean
  } catch (exception: Exception) {
    // A failure inside isTagEnabled propagates out of handleException. A failed lookup is logged,
    // and tracing is reported as disabled.
    handleException("isTagEnabled", exception)
    return false
  }
}

/**
 * Signed bytes from -128 to -65 are 0x80 to 0xBF, the UTF-8 continuation bytes. Every other byte
 * starts a character.
 */
fun isNotTrailingByte(byte: Byte): Boolean = byte > -65

fun <T> iterator(block: suspend SequenceScope<T>.() -> Unit): Iterator<T> {
  val iterator = SequenceBuilderIterator<T>()
  // The iterator serves both as the block's receiver scope and as its completion. The block is
  // stored as nextStep without being started here.
  iterator.nextStep = block.createCoroutineUnintercepted(receiver = iterator, completion = iterator)
  return iterator
}

fun <T> launchFuture(
  context: CoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  block: suspend CoroutineScope.() -> T,
): ListenableFuture<T> =
  CallbackToFutureAdapter.getFuture { completer ->
    val job = context[Job]
    // Cancelling the future cancels the Job in context, if there is one. The listener runs inline
    // on whichever thread does the cancelling.
    completer.addCancellationListener({ job?.cancel() }, { it.run() })
    // CoroutineScope adds a Job when context has none. Otherwise the launched coroutine becomes a
    // child of the existing Job.
    CoroutineScope(context).launch(start = start) {
      try {
        // Outcomes map onto the future: a return value completes it, a coroutine
        // CancellationException cancels it, and any other throwable fails it.
        completer.set(block())
      } catch (e: CancellationException) {
        completer.setCancelled()
      } catch (t: Throwable) {
        completer.setException(t)
      }
    }
  }

/**
 * Returns a fixed-size list that holds exactly one element.
 */
public fun <T> listOf(element: T): List<T> = java.util.Collections.singletonList(element)

public fun Resources.readCerts(@ArrayRes certResId: Int): List<List<ByteArray>> {
  // Resource id 0 means no certificates and yields an empty list without touching resources.
  if (certResId == 0) {
    return Collections.emptyList()
  }

  val typedArray = obtainTypedArray(certResId)
  val resId = ArrayList<List<ByteArray>>()

  // The finally block recycles the typed array on every exit, including the early empty return.
  try {
    if (typedArray.length() == 0) {
      return Collections.emptyList()
    }

    // A reference as the first entry means an array of cert arrays; otherwise one cert array.
    if (typedArray.getType(0) == TypedValue.TYPE_REFERENCE) {
      for (j in 0 until typedArray.length()) {
        val certLine = typedArray.getResourceId(j, 0)
        // Entries that resolve to no resource are skipped, so the result can hold fewer lists than
        // the array has entries.
        if (certLine == 0) {
          continue
        }
        // Each string in the referenced array is Base64-decoded into the bytes of one certificate.
        val certArray =
          getStringArray(certLine)
            .map { Base64.decode(it, Base64.DEFAULT) }
        resId.add(certArray)
      }
    } else {
      val certArray =
        getStringArray(certResId).map { Base64.decode(it, Base64.DEFAULT) }
      resId.add(certArray)
    }
  } finally {
    typedArray.recycle()
  }

  return resId
}

/**
 * Nulls indices fromIndex up to, but not including, toIndex. The range must lie within the array.
 */
fun <E> Array<E?>.resetRange(fromIndex: Int, toIndex: Int) {
  for (i in fromIndex until toIndex) {
    this[i] = null
  }
}

fun setInitialSurroundingText(editorInfo: EditorInfo, sourceText: CharSequence) {
  if (Build.VERSION.SDK_INT >= 30) {
    BuildCompat.Api30Impl.setInitialSurroundingSubText(editorInfo, sourceText)
    return
  }
  if (Build.VERSION.SDK_INT >= 30) {
    BuildCompat.Api30Impl.setInitialSurroundingSubText(editorInfo, sourceText)
    return
  }
  val selStart = editorInfo.initialSelStart
  val selEnd = editorInfo.initialSelEnd
  // Orders the selection ends, so a backward selection with start 10 and end 4 becomes 4 to 10.
  val start = if (selStart > selEnd) selEnd else selStart
  val end = if (selStart > selEnd) selStart else selEnd
  val length = sourceText.length
  // A selection outside the text stores null text with a 0 to 0 selection instead of throwing.
  if (start < 0 || end > length) {
    setSurroundingText(editorInfo, null, 0, 0)
    return
  }
  // Password fields never expose their text.
  val variation = editorInfo.inputType and 0xfff
  if (variation == 129 || variation == 225 || variation == 18) {
    setSurroundingText(editorInfo, null, 0, 0)
    return
  }
  // Text up to 2048 chars is stored whole, with the selection unchanged.
  if (length <= 2048) {
    setSurroundingText(editorInfo, sourceText, start, end)
    return
  }
  // Long text: keep a short selection and as much text around it as fits in 2048 chars.
  val selLength = end - start
  // A selection longer than 1024 chars is dropped, and only the text around it is kept, joined at
  // the cursor.
  val keptSelLength = if (selLength > 1024) 0 else selLength
  val room = 2048 - keptSelLength
  // At most 80% of the room goes before the selection. For a 5000-char text selected 3000 to 3010,
  // room is 2038 and before takes min(3000, 1630), which is 1630. After gets min(1990, 408), which
  // is 408, so the kept window is 1370 to 3418, with the selection at 1630 to 1640.
  var afterLength = minOf(sourceText.length - end, room - minOf(start, (room * 0.8).toInt()))
  var beforeLength = minOf(start, room - afterLength)
  var trimStart = start - beforeLength
  // Trimming must not split a surrogate pair. A low surrogate at the cut start, or a high
  // surrogate at the cut end, is left out.
  if (Character.isLowSurrogate(sourceText[trimStart])) {
    trimStart++
    beforeLength--
  }
  if (Character.isHighSurrogate(sourceText[end + afterLength - 1])) {
    afterLength--
  }
  val newSelEnd = beforeLength + keptSelLength
  val text =
    if (keptSelLength != selLength) {
      TextUtils.concat(
        sourceText.subSequence(trimStart, trimStart + beforeLength),
        sourceText.subSequence(end, end + afterLength),
      )
    } else {
      sourceText.subSequence(trimStart, trimStart + newSelEnd + afterLength)
    }
  // Offsets here are relative to the trimmed text, not the source.
  setSurroundingText(editorInfo, text, beforeLength, newSelEnd)
}

fun setStylusHandwritingEnabled(editorInfo: EditorInfo, enabled: Boolean) {
  val sdk = Build.VERSION.SDK_INT
  // API 35 has a direct setter. API 34 preview builds whose codename sorts at or after the given
  // one use it too, while release builds skip it.
  if (sdk >= 35) {
    EditorInfoCompat.Api35Impl.setStylusHandwritingEnabled(editorInfo, enabled)
  } else if (sdk >= 34) {
    val codename = Build.VERSION.CODENAME
    if ("REL" != codename &&
      codename.uppercase(Locale.ROOT) >= "VanillaIceCream".uppercase(Locale.ROOT)
    ) {
      EditorInfoCompat.Api35Impl.setStylusHandwritingEnabled(editorInfo, enabled)
    }
  }
  // The extras flag is written on every SDK level, so input methods that read the bundle also see
  // it.
  if (editorInfo.extras == null) {
    editorInfo.extras = Bundle()
  }
  editorInfo.extras.putBoolean("androidx.core.view.inputmethod.EditorInfoCompat.STYLUS_HANDWRITING_ENABLED", enabled)
}

fun setSurroundingText(editorInfo: EditorInfo, surroundingText: CharSequence?, selectionHead: Int, selectionEnd: Int) {
  if (editorInfo.extras == null) {
    editorInfo.extras = Bundle()
  }
  // Copying into a SpannableStringBuilder keeps later edits to the caller's text out of the stored
  // value. Null text is stored as null.
  val text = surroundingText?.let { SpannableStringBuilder(it) }
  editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", text)
  editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead)
  editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd)
}

fun <R, T> (suspend R.() -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>) {
    try {
        // The coroutine is created, bound to its dispatcher, then resumed with Unit in a way that
        // respects cancellation.
        val continuation = createCoroutineUnintercepted(receiver, completion).intercepted();
        continuation.resumeCancellableWith(Result.success(Unit));
    } catch (ex: Throwable) {
        // If anything throws while starting, completion receives the failure and the exception is
        // still rethrown to the caller.
        completion.resumeWith(Result.failure(ex));
        throw ex;
    }
}


/**
 * Caps trace labels at 127 chars. A 200-char label keeps its first 127 chars, and shorter labels
 * come back unchanged.
 */
fun truncatedTraceSectionLabel(label: String): String {
  if (label.length <= 127) {
    return label
  }
  return label.substring(0, 127)
}

/**
 * Reads the Long's bits as an unsigned value. The upper 53 bits become hi and the low 11 bits
 * become lo. Both convert to Double exactly, and the result is hi times 2048 plus lo. For -1, that
 * gives about 1.8446744073709552E19.
 */
public fun ulongToDouble(value: Long): Double {
    val hi = (value ushr 11).toDouble();
    val sh = 0x800;
    val lo = (value and 0x7FFL).toDouble();
    return hi * sh + lo;
}

public fun File.writeText(text: String, charset: Charset = Charsets.UTF_8) {
  // Opening without the append flag truncates any existing content first.
  FileOutputStream(this).use { it.writeTextImpl(text, charset) }
}

fun FileOutputStream.writeTextImpl(text: String, charset: Charset) {
  // Texts under 16384 chars are encoded in one call. Longer ones are streamed in chunks of up to
  // 8192 chars, so the whole byte array is never built at once.
  if (text.length < 16384) {
    write(text.toByteArray(charset))
    return
  }
  // Malformed or unmappable input, such as an unpaired surrogate, is replaced rather than raising
  // an error.
  val encoder =
    charset.newEncoder()
      .onMalformedInput(CodingErrorAction.REPLACE)
      .onUnmappableCharacter(CodingErrorAction.REPLACE)
  val charBuffer = CharBuffer.allocate(8192)
  // The byte buffer can hold a full 8192-char chunk at the charset's worst-case bytes per char, so
  // one encode call never overflows.
  val byteBuffer = ByteBuffer.allocate(8192 * Math.ceil(encoder.maxBytesPerChar().toDouble()).toInt())
  var leftover = 0
  var startIndex = 0
  while (startIndex < text.length) {
    // Room left after a carried-over char shrinks the chunk. For 20000 chars with nothing carried,
    // the chunks are 8192, 8192 and 3616.
    val copyLength = minOf(8192 - leftover, text.length - startIndex)
    val endIndex = startIndex + copyLength
    text.toCharArray(charBuffer.array(), leftover, startIndex, endIndex)
    charBuffer.limit(copyLength + leftover)
    // End of input is signalled only with the last chunk. Any result other than underflow throws
    // IllegalStateException.
    check(encoder.encode(charBuffer, byteBuffer, endIndex == text.length).isUnderflow)
    write(byteBuffer.array(), 0, byteBuffer.position())
    // A lone high surrogate left at the end waits for its pair in the next chunk.
    leftover =
      if (charBuffer.position() != charBuffer.limit()) {
        // The unconsumed char moves to index 0, and the next chunk is copied in right after it.
        charBuffer.put(0, charBuffer.get())
        1
      } else {
        0
      }
    charBuffer.clear()
    byteBuffer.clear()
    startIndex = endIndex
  }
}
