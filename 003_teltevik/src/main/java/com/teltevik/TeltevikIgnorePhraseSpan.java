package com.teltevik;

/**
 * Marks a phrase that must not be suggested while the markers are placed.
 */
class TeltevikIgnorePhraseSpan {
}
