/*
 * A tip for the splash screen, built from a parsed JSON map whose author and mainSentence entries
 * are read as strings; isValid decides whether SplashView displays it.
 */
package app.sytelio.bl

import java.util.HashMap

class SplashTip constructor() {
    var author: String? = null
    var mainSentence: String? = null

    constructor(tipJson: HashMap<*, *>?) : this() {

        if (tipJson == null) {
            return
        }

        // A missing key or a non-string value leaves the field null, which makes isValid false.
        this.author = tipJson["author"] as? String
        this.mainSentence = tipJson["mainSentence"] as? String
    }

    fun isValid() : Boolean {
        return this.author != null && this.mainSentence != null && !this.author!!.isBlank() && !this.mainSentence!!.isBlank()
    }
}
