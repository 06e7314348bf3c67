package se.valvifen.cellatlas.controller

/**
 * Told by GameCell when its animations end.
 */
interface CellQuizAnimationInterface {
    /** The board's cells have flipped to their images. */
    fun onFlipFinished()

    /** The right cell has stopped blinking after the time ran out. */
    fun onBlinkFinished()
}
