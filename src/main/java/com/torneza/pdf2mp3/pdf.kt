/*
 * Holds a nullable titel array, set at construction and later replaceable.
 */
package com.torneza.pdf2mp3

class pdf {
    var titel: Array<String>? = null

    constructor(titel: Array<String>?) {
        this.titel = titel
    }
}
