/*
 * Parses numbers from strings by hand: parseFloat scans to the first number and reads its sign,
 * fraction and exponent, while parseInt reads the whole string as digits after an optional leading
 * minus.
 */
package rajawali.util;

public class NumberParser {
    
    /**
     * Fast float parsing of the first number found in the string.
     */
	public static float parseFloat(String f) {
		int len = f.length();
		int pos = 0;
		boolean neg = false;
		long part = 0;
		// Skip every leading character that cannot start a number.
		while (pos < len && (((f.charAt(pos) < '0') || f.charAt(pos) > '9') && f.charAt(pos) != '-' && f.charAt(pos) != '.')) {
			pos++;
		}
		if (f.charAt(pos) == '-') {
			neg = true;
			pos++;
		}
		long shift = 0;
		while (pos < len) {
			char c = f.charAt(pos);
			// The dot sets shift to 1, and each later digit multiplies it by ten, so "12.5" gives
			// part 125 and shift 10, for 12.5.
			if (c == '.') {
				shift = 1;
			} else if (c < '0' || c > '9') {
				break;
			} else {
				shift *= 10;
				part = part * 10 + (c - '0');
			}
			pos++;
		}

		if (neg) {
			part *= -1;
		}

		float ret;
		if (shift != 0)
			ret = ((float) part / (float) shift);
		else
			ret = part;

		// The exponent scales by a power of ten, so "1.5e-2" gives 1.5 / 100 = 0.015.
		if (pos < len && (f.charAt(pos) == 'e' || f.charAt(pos) == 'E')) {
			pos++;

			if (f.charAt(pos) == '-') {
				neg = true;
				pos++;
			} else {
				neg = false;
				// optional explicit plus sign
				if (f.charAt(pos) == '+')
					pos++;
			}

			part = 0;
			while (pos < len && (f.charAt(pos) <= '9') && (f.charAt(pos) >= '0'))
				part = part * 10 + (f.charAt(pos++) - '0');
			if (neg) {
				ret /= (float) Math.pow(10, part);
			} else {
				ret *= (float) Math.pow(10, part);
			}
		}
		return ret;
	}
	
	public static int parseInt(String s) {
	    
	    // The value is built negated and flipped at the end, so "42" builds -4, then -42, and
	    // returns 42, while "-42" keeps m = 1.
	    int n = 0;
        int m = -1;
        int length = s.length();
        int i = 1;
        
        char c = s.charAt(0);
        if (c == '-') {
            m = 1;
        } else {
            n = '0' - c;
        }
        
        while (i < length) {
            c = s.charAt(i++);
            n = n * 10 + '0' - c;
        }
	    
        return n * m;
	}
	
}
