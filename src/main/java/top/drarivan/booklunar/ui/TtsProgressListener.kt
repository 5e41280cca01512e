/*
 * Chains text-to-speech playback block by block: each finished utterance advances the reader's
 * block index and speaks the next block.
 */
package top.drarivan.booklunar.ui

import android.speech.tts.UtteranceProgressListener

internal class TtsProgressListener(
    private val readerView: BookReaderView
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    override fun onDone(utteranceId: String?) {
        // The work is posted to the main handler, and the playing flag is rechecked there, so
        // stopping playback ends the chain.
        readerView.mainHandler.post {
            if (!readerView.ttsPlaying) return@post
            readerView.ttsBlockIdx++
            readerView.speakFromCurrentBlock()
        }
    }
    override fun onError(utteranceId: String?) {}
}
