/*
 * Turns an angle in radians into one of eight direction codes.
 */
package com.belvofen.pzocore.utils

object Position {
    
        const val LEFT = 5
        const val RIGHT = 3
        const val UP = 2
        const val DOWN = 4
        const val UR = 6
        const val RD = 7
        const val DL = 8
        const val LU = 9
    
    
        /**
         * Degrees are wrapped once into positive range, then split into 45° sectors: 90° gives 2
         * (UP), 0° gives 3 (RIGHT), 45° gives 6 (UR).
         */
        fun detectNapravlenie(rad: Float):Int {

        var A : Double  = (rad.toDouble() / (Math.PI)) * 180

            if (A < 0) A += 360.0

            if (A > 67.5 && A < 112.5) return 2

            else if (A < 22.5 || A > 337.5) return 3
            else if (A > 247.5 && A < 292.5) return 4
            else if (A > 157.5 && A < 202.5) return 5
            else if (A >= 202.5 && A <= 247.5) return 8
            else if (A >= 112.5 && A <= 157.5) return 9
            else if (A >= 22.5 && A <= 67.5) return 6
            else if (A >= 292.5 && A <= 337.5) return 7

        // Only a NaN angle reaches here, since every comparison above is false for it.
        return 2
    }
    
    
}
