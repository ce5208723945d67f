/*
 * Represents numbers as a long mantissa with an int exponent plus a special flag for not-a-number
 * and the two infinities, and builds arithmetic, comparison, text output, transcendental functions
 * and integer number theory on them. add, multiply and divide shift mantissas by the shared static
 * ExpressionEvaluator.defaultBase, and ln, exp, sin, atan and the functions built on them are
 * chains of those operators applied to fixed coefficient Reals. Errors are not thrown: they append
 * text to the static ExpressionEvaluator.errorMessage and return a not-a-number Real. toString
 * swaps defaultBase for outputBase until it returns, and exp sets ExpressionEvaluator.precision,
 * so callers share and change that static state.
 */
import java.util.Random;

public final class Real {
  public static final Real PI;
  public static final Real E;
  public static final Real LN_2;
  public static final Real ZERO;
  public static final Real ONE;
  public static final Real HALF_PI;
  public static final Real TWO_PI;
  /**
   * abs() and toScaledLong() rewrite these public fields on the object they are called on, so
   * callers that still need the original work on a copy, as tan does with new Real(c).
   */
  public long mantissa = 0;
  public int exponent = 0;
  public int special = 0; // 1 means not a number, 2 means inf, 3 means -inf

  static
  {
    // HALF_PI and TWO_PI reuse PI's mantissa and differ from it only by one step of exponent each
    // way.
    PI = new Real( 7244019458077122842L, -61 );
    E = new Real( 3133965575612453542L, -60 );
    LN_2 = new Real( 799144290325165979L, -60 );
    ZERO = new Real();
    ONE = new Real( 1 );
    HALF_PI = new Real( 7244019458077122842L, -62 );
    TWO_PI = new Real( 7244019458077122842L, -60 );
  }

  public Real()
  {
    mantissa = 0;
    exponent = 0;
    special = 0;
  }

  public Real( long m )
  {
    mantissa = m;
    exponent = 0;
    special = 0;
  }

  public Real( long m, int e )
  {
    mantissa = m;
    exponent = e;
    special = 0;
  }

  /**
   * When m is 0 the exponent stays 0, so zero-mantissa results such as the special values new
   * Real(0, 0, s) always carry exponent 0.
   */
  public Real( long m, int e, int s )
  {
    mantissa = m;
    if( m != 0 )
      exponent = e;
    special = s;
  }

  /**
   * Copies only mantissa and exponent, so the copy's special flag is always 0; a zero mantissa
   * forces exponent 0, which lets zero compare equal regardless of the source exponent.
   */
  public Real( Real r )
  {
    mantissa = r.mantissa;
    if( mantissa == 0 )
      {
	exponent = 0;
	return;
      }
    exponent = r.exponent;
  }

  // conversion helpers

  public final boolean fitsLong()
  {
    // Reports whether toLong would be exact and in range: with a negative exponent each division
    // by the base must leave no remainder, and with a positive one each multiplication is checked
    // against Long.MAX_VALUE first. In base 10, (150, -1) gives 15 exactly and returns true, while
    // (155, -1) gives 15 and 15 * 10 != 155, so it returns false.
    int e = exponent;
    long m = mantissa;

    if( e == 0 )
      return true;
    while( e < 0 )
      {
	long temp = m;
	m /= ExpressionEvaluator.defaultBase;
	e++;
	if( temp != ExpressionEvaluator.defaultBase * m )
	  return false;
      }
    for( ; e > 0; e-- )
      {
	if( m >  Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	  return false;
	m *= ExpressionEvaluator.defaultBase;
      }
    return true;
  }

  public final long toLong()
  {
    // Integer division truncates toward zero, so in base 10 (155, -1) gives 15 and (-155, -1)
    // gives -15; no range check is made here, fitsLong answers that.
    int e = exponent;
    long m = mantissa;

    for( ; e < 0; e++ )
      m /= ExpressionEvaluator.defaultBase;
    for( ; e > 0; e-- )
      m *= ExpressionEvaluator.defaultBase;
    return m;
  }

  public final void normalize( Real r )
  {
    // Strips trailing base digits from r (not this) while raising its exponent, stopping when the
    // exponent reaches 0; in base 10, (1500, -2) becomes (150, -1) and then (15, 0).
    if( r.mantissa == 0 )
      return;
    while( r.mantissa % ExpressionEvaluator.defaultBase == 0 &&
	   r.exponent < 0x7fffffff && r.exponent != 0 )
    {
      r.mantissa = r.mantissa / ExpressionEvaluator.defaultBase;
      r.exponent++;
    }
  }

  // operators for Real which are needed in some functions

  public final String toString()
  {
    // Special flags return fixed words first; otherwise the exponent is applied as a power of two
    // through powInt, the mantissa is widened, rounded and trimmed, and its digits are printed
    // with a point or a " * base^exp" suffix.
    String s = "";

    if( special == 1 )
      return "Not a number";
    if( special == 2 )
      return "Infinity";
    if( special == 3 )
      return "Negative infinity";
    // The special-value returns above come before this swap, and no return lies between it and the
    // restore at the end, so defaultBase is always put back.
    int oldDefaultBase = ExpressionEvaluator.defaultBase;
    ExpressionEvaluator.defaultBase = ExpressionEvaluator.outputBase;
    Real r = new Real( mantissa );
    r = r.multiply( powInt( new Real(2), exponent ));
    if( r.exponent != 0 )
      {
	// Multiplying by the base while lowering the exponent keeps the value but fills the mantissa
	// to nearly the top of long, giving the most digits to round.
	while( Math.abs(r.mantissa) < Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	  {
	    r.mantissa *= ExpressionEvaluator.defaultBase;
	    r.exponent--;
	  }

	// rnd is the mantissa of 2 raised to ExpressionEvaluator.precision; it is added away from zero
	// below so the magnitude rounds up.
	long rnd = powInt( new Real(2), ExpressionEvaluator.precision ).mantissa;
	// Where adding rnd would overflow, one digit is cut first.
	if( Math.abs( r.mantissa ) > Long.MAX_VALUE - rnd )
	  {
	    r.mantissa /= ExpressionEvaluator.defaultBase;
	    r.exponent++;
	  }
	if( r.mantissa > 0 )
	  r.mantissa += rnd;
	else
	  r.mantissa -= rnd;
	// j is one more than the number of base digits divided out of rnd until it drops to 1 or
	// below; for rnd = 4194304 (precision 22) in base 10 the loop runs 7 times and j becomes 8, so
	// 8 low digits are dropped.
	long l = rnd;
	int j = 0;
	while( l > 1 )
	  {
	    l /= ExpressionEvaluator.defaultBase;
	    j++;
	  }
	j++;
	for( int i = 0; i < j; i++ )
	  {
	    r.mantissa /= ExpressionEvaluator.defaultBase;
	    r.exponent++;
	  }
	normalize( r );
      }

    boolean neg = false;
    // Base 10 uses Long's own text, minus sign included; other bases build digits from the lowest
    // upward with A to F for 10 to 15 and keep the sign in neg.
    if( ExpressionEvaluator.defaultBase == 10 )
      s += r.mantissa;
    else
      {
	long l = r.mantissa;
	if( l < 0 )
	  {
	    neg = true;
	    l = -l;
	  }
	while( l != 0 )
	  {
	    long ll = l % ExpressionEvaluator.defaultBase;
	    l /= ExpressionEvaluator.defaultBase;
	    if( ll < 10 )
	      s = ll + s;
	    else
	      if( ll == 10 )
		s = 'A' + s;
	      else
		if( ll == 11 )
		  s = 'B' + s;
		else
		  if( ll == 12 )
		    s = 'C' + s;
		  else
		    if( ll == 13 )
		      s = 'D' + s;
		    else
		      if( ll == 14 )
			s = 'E' + s;
		      else
			if( ll == 15 )
			  s = 'F' + s;
	  }
      }
    int len = s.length();
    // The minus sign of the base-10 text is removed so len counts digits only; it is put back with
    // the other sign case at the end.
    if( ExpressionEvaluator.defaultBase == 10 )
      if( r.mantissa < 0 )
	{
	  neg = true;
	  s = s.substring( 1, len );
	  len--;
	}
    if( r.exponent != 0 )
      {
	// With a negative exponent, k digits go after the point: "31416" with exponent -4 gives
	// "3.1416", "5" with exponent -3 is padded to "0.005", and when more than nine zeros would be
	// needed a " * base^-n" suffix is used instead. Otherwise "12345" with exponent 10 gives
	// "1.2345 * 10^14".
	if( len + r.exponent < 10 )
	{
	  int k = Math.abs(r.exponent);
	  if( k < len )
	    s = s.substring( 0, len - k ) + "." + s.substring( len - k );
	  else
	    if( k < len + 10 )
	      {
		for( int i = 0; i < k - len; i++ )
		  s = "0" + s;
		s = "0." + s;
	      }
	    else
	      s = s.substring( 0, 1 ) + "." + s.substring( 1 ) + " * " 
		  + ExpressionEvaluator.defaultBase + "^" + "-" + (k - len + 1);
	}
      else
	s = s.substring( 0, 1 ) + "." + s.substring( 1 ) + " * " 
	  + ExpressionEvaluator.defaultBase + "^" + (r.exponent + len - 1);
      }
    if( neg )
      s = "-" + s;
    ExpressionEvaluator.defaultBase = oldDefaultBase;
    return s;
  }

  public final Real add( long a )
  {
    return add( new Real( a, 0 ));
  }
  
  public final Real add( Real a )
  {
    // Not-a-number, or two opposite infinities, give not-a-number; past that, any remaining
    // infinity decides the result's sign.
    if( special == 1 || a.special == 1 ||
	( special == 2 && a.special == 3 ) ||
	( special == 3 && a.special == 2 )
	)
      return new Real( 0, 0, 1 );
    if( special == 2 || a.special == 2)
      return new Real( 0, 0, 2 );
    if( special == 3 || a.special == 3)
      return new Real( 0, 0, 3 );

    Real x = new Real( mantissa, exponent );
    Real y = new Real( a );

    if( y.isEqualTo( ZERO ) )
      return new Real( this );

    // After alignment both mantissas share one exponent; if their sum would pass the long range,
    // each loses its lowest digit and the exponent rises. In base 10, 9000000000000000000 +
    // 1000000000000000000 at exponent 0 becomes 900000000000000000 + 100000000000000000 = 10^18 at
    // exponent 1.
    alignExponents( x, y );
    if(( x.mantissa > 0 && y.mantissa > Long.MAX_VALUE - x.mantissa ) ||
       ( x.mantissa < 0 && y.mantissa < Long.MIN_VALUE - x.mantissa ))
      {
	if( Math.abs(x.exponent) == Integer.MAX_VALUE ||
	    Math.abs(y.exponent) == Integer.MAX_VALUE )
	  {
	    ExpressionEvaluator.errorMessage += " boundaries overrun ";
	    return new Real( 0, 0, 1 );
	  }
	
	x.mantissa /= ExpressionEvaluator.defaultBase;
	x.exponent++;
	y.mantissa /= ExpressionEvaluator.defaultBase;
	y.exponent++;
      }
    return new Real( x.mantissa + y.mantissa, x.exponent );
  }

  public final Real subtract( Real a )
  {
    // An infinite a becomes the opposite infinity; otherwise a's mantissa is negated and add does
    // the work, including the special checks on this.
    if( a.special == 2 )
      return new Real( 0, 0, 3 );
    if( a.special == 3 )
      return new Real( 0, 0, 2 );
    if( a.isEqualTo( ZERO ) )
      return new Real( mantissa, exponent );
    return add( new Real( -a.mantissa, a.exponent ) );
  }

  public final Real multiply( long a )
  {
    return multiply( new Real( a, 0 ));
  }

  public final Real multiply( Real a )
  {
    // Any pairing of +infinity with +infinity or an ordinary value, and of -infinity with
    // -infinity, gives +infinity; any other pairing with -infinity gives -infinity.
    if( ((special == 2) && (a.special == 2)) ||
	((special == 3) && (a.special == 3)) ||
	((special == 0) && (a.special == 2)) ||
	((special == 2) && (a.special == 0))
	)
      return new Real( 0, 0, 2 );
    if( special == 3 || a.special == 3 )
      return new Real( 0, 0, 3 );

    int ex = exponent;
    int ay = a.exponent;
    long xm = mantissa;
    long am = a.mantissa;

    // isEqualTo aligns exponents, so in base 10 a is treated as ONE even when stored as (10, -1).
    if( a.isEqualTo( ONE ) )
      return new Real(this);

    if( a.isEqualTo( ZERO ) || isEqualTo( ZERO ) )
      return new Real( ZERO );

    // The ZERO check above guarantees am is nonzero here; when the exact product would overflow
    // long, the slower path below estimates it instead.
    if( ( Math.abs( xm ) ) > Long.MAX_VALUE / Math.abs( am ) )
      {
	// Both operands are widened to nearly the top of long, each exponent dropping by one per
	// factor of the base so the values are kept.
	while( Math.abs(xm) < Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	  {
	    xm *= ExpressionEvaluator.defaultBase;
	    ex--;
	  }
	// Each mantissa is split into its high and low 32 bits; result approximates the product
	// divided by 2^64 from xh*ah plus the two cross terms shifted down 32 bits, leaving out the
	// xl*al term.
	long xh = xm >> 32;
	long xl = xm & 0x00000000ffffffffL;
	while( Math.abs(am) < Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	  {
	    am *= ExpressionEvaluator.defaultBase;
	    ay--;
	  }
	long ah = am >> 32;
	long al = am & 0x00000000ffffffffL;

	long result = xh * ah + xh * al / 0x100000000L + xl * ah / 0x100000000L;
	while( Math.abs(result) < Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	  {
	    result *= ExpressionEvaluator.defaultBase;
	    ex--;
	  }
	// mask ends as the first power of the base not below Long.MAX_VALUE / base, 10^18 in base 10,
	// and mask2 is one digit less, 10^17.
	long mask = 1;
	while( mask < Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	  mask *= ExpressionEvaluator.defaultBase;
	long mask2 = mask / ExpressionEvaluator.defaultBase;
	long r2 = 0;
	// Doubling 64 times puts back the 2^64 taken off above. When result nears overflow a digit
	// moves into r2 and the exponent rises; once r2 passes 2*mask2 either way, one unit of its
	// sign is carried back into result.
	for( int j = 0; j < 64; j++ )
	{
	  if( Math.abs(result) > Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	    {
	      result /= ExpressionEvaluator.defaultBase;
	      ex++;
	      r2 = r2 / ExpressionEvaluator.defaultBase + ( result % ExpressionEvaluator.defaultBase ) * mask2; 
	    }
	  result *= 2;
	  r2 *= 2;
	  if( Math.abs( r2 ) > mask2 * 2 )
	    {
	      result += r2 > 0 ? 1 : -1;
	      r2 /= 2;
	    }
	}
        return new Real( result, ex + ay );
      }
    else
      return new Real( xm * am, ex + ay );
  }

  public final Real divide( long a )
  {
    return divide( new Real( a, 0 ));
  }

  public final Real divide( Real a )
  {
    int ex, ay;
    long xm, ya, xc;
    long r1;
    int c;

    // Infinity over infinity is not-a-number, a finite value over an infinity is zero, and an
    // infinite dividend keeps its own sign.
    if( ( special == 2 || special == 3 ) && ( a.special == 2 || a.special == 3 ))
      return new Real( 0, 0, 1 );
    if( special == 0 && ( a.special == 2 || a.special == 3 ))
      return new Real( 0 );
    if( special == 2 )
      return new Real( 0, 0, 2 );
    if( special == 3 )
      return new Real( 0, 0, 3 );
    if( a.isEqualTo( ONE ) )
      return new Real(this);

    c = 0;
    ex = exponent;
    ay = a.exponent;
    xm = mantissa;
    ya = a.mantissa;
    if( xm == 0 )
      return new Real( ZERO );
    if( ya == 0 )
      {
	ExpressionEvaluator.errorMessage += " division by zero ";
	return new Real( 0, 0, 1 );
      }
    if( Math.abs( ex ) - Math.abs( ay ) > Integer.MAX_VALUE )
      {
	ExpressionEvaluator.errorMessage += " boundaries overrun ";
	return new Real( 0, 0, 1 );
      }
      
    // The dividend is scaled up until it is at least the divisor or near overflow; c counts these
    // steps and is taken off ex after the loop, and if the dividend is still smaller the divisor
    // drops a digit instead.
    while( Math.abs( xm ) < Math.abs( ya ) && Math.abs( xm ) < Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
      {
	xm *= ExpressionEvaluator.defaultBase;
	c++;
      }
    if( Math.abs( xm ) < Math.abs( ya ))
      {
	ya /= ExpressionEvaluator.defaultBase;
	ay++;
      }
    xc = 0;
    r1 = 0;
    // Long division one base digit per round: the quotient digit is added to xc, the remainder
    // becomes the next dividend times the base with ex lowered, and xc shifts one place. In base
    // 10, 1/4 starts as 10/4 with c = 1: xc = 2, remainder 2 becomes 20 with ex = -1, xc = 20,
    // then 20/4 adds 5 for xc = 25 with remainder 0; c lowers ex to -2, giving (25, -2).
    do
      {
	xc += xm / ya;
	r1 = xm % ya;
        xm = r1;
	if(( xm == 0 ) || ( Math.abs(xc) > Long.MAX_VALUE / ExpressionEvaluator.defaultBase ))
          break;
	// A remainder too large to multiply by the base is handled by dividing the divisor instead,
	// raising ay, which lowers the result exponent ex - ay the same way.
	if( Math.abs( xm ) > Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	  {
	    ya /= ExpressionEvaluator.defaultBase;
	    if( ay == Integer.MAX_VALUE )
	      {
		ExpressionEvaluator.errorMessage += " boundaries overrun ";
		return new Real( 0, 0, 1 );
	      }
	    ay++;
	  }
	else
	  {
	    xm *= ExpressionEvaluator.defaultBase;
	    if( Math.abs(ex) == Integer.MAX_VALUE )
	      {
		ExpressionEvaluator.errorMessage += " boundaries overrun ";
		return new Real( 0, 0, 1 );
	      }
	    ex--;
	  }
	xc *= ExpressionEvaluator.defaultBase;
      }
    while( true );
    for( ; c > 0; c-- )
      ex--;

    Real result = new Real( xc, ex - ay );

    return result;
  }

  // private functions

  private void alignExponents( Real x, Real y )
  {
    // Both arguments are changed: the mantissa with the larger exponent is multiplied by the base
    // while it stays in range, otherwise the other mantissa is divided, losing its lowest digit.
    // In base 10, x = (5, 2) and y = (3, 0) become (500, 0) and (3, 0).
    while( x.exponent != y.exponent )
      {
	if( x.exponent > y.exponent )
	  {
	    if( Math.abs(x.mantissa) <= Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	      {
		x.mantissa *= ExpressionEvaluator.defaultBase;
		x.exponent--;
	      }
	    else
	      {
		y.mantissa /= ExpressionEvaluator.defaultBase;
		y.exponent++;
	      }
	  }
	else
	  {
	    if( Math.abs(y.mantissa) <= Long.MAX_VALUE / ExpressionEvaluator.defaultBase )
	      {
		y.mantissa *= ExpressionEvaluator.defaultBase;
		y.exponent--;
	      }
	    else
	      {
		x.mantissa /= ExpressionEvaluator.defaultBase;
		x.exponent++;
	      }
	  }
      }
  }

  public final boolean isEqualTo( Real a )
  {
    // Only aligned mantissas are compared; the special flag is not looked at.
    Real y = new Real( a );
    Real x = new Real( mantissa, exponent );

    alignExponents( y, x );
    if( y.mantissa == x.mantissa )
      return true;
    else
      return false;
  }

  public final boolean greaterThan( Real a )
  {
    // +infinity is greater than anything but +infinity and -infinity greater than nothing but
    // -infinity; otherwise the aligned mantissas decide.
    Real y = new Real( a );
    Real x = new Real( mantissa, exponent, special );
    if( special == 2 && a.special != 2 )
      return true;
    if( special == 3 && a.special != 3 )
      return false;
    alignExponents( x, y );
    if( x.mantissa > y.mantissa )
      return true;
    else
      return false;
  }

  public final boolean lessThan( long a )
  {
    return lessThan( new Real( a, 0 ));
  }
   
  public final boolean lessThan( Real a )
  {
    // Mirror of greaterThan: the infinity checks come first, then the aligned mantissas are
    // compared.
    Real y = new Real( a );
    Real x = new Real( mantissa, exponent, special );
    if( special == 2 && a.special != 2 )
      return false;
    if( special == 3 && a.special != 3 )
      return true;
    alignExponents( x, y );
    if( x.mantissa < y.mantissa )
      return true;
    else
      return false;
  }

  // only for temorary numbers

  public final Real negate()
  {
    // The result is built from mantissa and exponent only, so its special flag is 0 and this
    // object is unchanged.
    return new Real( -mantissa, exponent );
  }

  public final Real abs()
  {
    // Unlike negate, this flips the sign of this object's own mantissa before returning a copy.
    if( mantissa < 0 )
      mantissa *= -1;
    return new Real( mantissa, exponent );
  }

  public final long toScaledLong()
  {
    // Treats the exponent as a power of two and leaves this object with exponent 0: (3, 2) becomes
    // 12, while (7, -1) becomes 3 because halving truncates.
    while( exponent > 0 )
      {
	exponent--;
	mantissa *= 2;
      }
    while( exponent < 0 )
      {
	exponent++;
	mantissa /= 2;
      }
    return mantissa;
  }

  // exported functions

  public final Real ln()
  {
    // Non-positive input gives not-a-number. Each reduction step moves the exponent by one and
    // counts it in n, and n times LN_2 is added back at the end.
    int n = 0;
    Real x = new Real( mantissa, exponent );

    if( x.lessThan( ZERO ) || x.isEqualTo( ZERO ) )
      return new Real( 0, 0, 1 );

    while(  x.greaterThan( new Real( 2 )))
    {
      x.exponent--;
      n++;
    }
    while(  x.lessThan( ONE ))
    {
      x.exponent++;
      n--;
    }

    // With y = (x-1)/(x+1) the loop sums y^(2i+3)/(2i+3) for i from 0 to 19, from y^3/3 up to
    // y^41/41; the total plus y is doubled.
    Real y = x.subtract( ONE );
    Real z = x.add( ONE );
    y = y.divide( z );
    Real result = y;
    Real a = y;
    Real b = a;
    y = y.multiply( y );

    for( int i = 0; i < 20; i++ )  
      {
	a = y.multiply( a );
	b = a.divide( 2 * i + 3 );
	result = result.add( b );
      }
    result = result.multiply( 2 );
    result = result.add( LN_2.multiply( n ));
    
    return result;
  }

  public final Real exp()
  {
    // Sets the shared precision that toString later uses for rounding, so it outlasts this call.
    ExpressionEvaluator.precision = 22;
    Real x = new Real( mantissa, exponent );
    Real[] h1 = {new Real( 1, -1 ), new Real( -1, -1 )};
    Real[] ln2Hi = {new Real( 6393154320841310208L, -63 ),
		    new Real( -6393154320841310208L, -63 )};
    Real[] ln2Lo = {new Real( 7559218126419777536L, -95 ),
		    new Real( -7559218126419777536L, -95 )};
    Real invLn2 = new Real( 6653256548922161152L, -62 );
    Real p1 = new Real( 6148914691236493312L, -65 );
    Real p2 = new Real( -6558842337138985984L, -71 );
    Real p3 = new Real( 4997212988516118528L, -76 );
    Real p4 = new Real( -7995304510068081664L, -82 );
    Real p5 = new Real( 6403456536396644352L, -87 );
    Real ln2 = new Real( 6393154322601327830L, -63 );
    Real halfLn2 = new Real( 6393154322601327830L, -64 );
    Real hi = new Real( 0 );
    Real lo = new Real( 0 );

    int k = 0;
    int neg;
    // The abs() calls in the tests below rewrite x in place, so from the first of them on x holds
    // its magnitude; the sign stays in neg, which picks entries of h1, ln2Hi and ln2Lo and decides
    // at the end whether y is inverted.
    if( x.lessThan( ZERO ) )
      neg = 1;
    else
      neg = 0;

    // reduce the argument by k * ln(2), split into a high and a low part
    if( x.lessThan( halfLn2.negate() ) || neg == 0 )
      {
	// abs() modifies x itself
	if( x.abs().greaterThan( halfLn2 ) )
	  {
	    if( x.abs().lessThan( halfLn2.add( ln2 ) ) )
	      {
		// Inside the first band beyond halfLn2, k is 1 for positive and -1 for negative input
		// without multiplying; wider arguments get k from invLn2 * x + h1[neg] through
		// toScaledLong.
		hi = x.subtract( ln2Hi[neg] );
		lo = ln2Lo[neg];
		k = 1 - neg - neg;
	      }
	    else
	      {
		k = (int) invLn2.multiply( x ).add( h1[neg] ).toScaledLong();
		Real kk = new Real( k );
		hi = x.subtract( kk.multiply( ln2Hi[0] ));
		lo = kk.multiply( ln2Lo[0] );
	      }
	    x = hi.subtract( lo );
	  }
	else
	  k = 0;
      }
    // c is x minus xx times the polynomial p1 + xx*(p2 + xx*(p3 + xx*(p4 + xx*p5))), built in
    // Horner form from p5 outward.
    Real xx = x.multiply( x );
    Real c = x.subtract( xx.multiply( p5 ).add( p4 ).multiply( xx ).add( p3 ).multiply( xx )
			 .add( p2 ).multiply( xx ).add( p1 ).multiply( xx ));

    // k is 0 when no reduction took place, and the result then needs no exponent shift.
    if( k == 0 )
      return ONE.subtract( x.multiply( c ).divide( c.subtract( new Real( 2 ))).subtract( x ));

    // correct reminder and calculate exp() in one step

    Real y = ONE.subtract( lo.subtract( x.multiply( c ).divide( new Real( 2 ).subtract( c ))).subtract( hi ));
    // k is added straight to the exponent, scaling y by one exponent step per unit of k.
    y.exponent += k;
    if( neg == 0 )
      return y;
    return ONE.divide( y );
  }

  // taylor polynomial on the argument folded into [-pi/2, pi/2]
  final Real sin()
  {
    // The polynomial is evaluated in Horner form in x2: p = a1 + x2*(a2 + x2*(a3 + x2*(a4 +
    // x2*a5))), and the result is x + x3*(a0 + x2*p), an odd polynomial in x.
    Real a[] = {
	      new Real( -6148914691236504576L, -65 ),
	      new Real( 4919131752982812672L, -69 ),
	      new Real( -3747909904883755520L, -74 ),
	      new Real( 3331474805969713664L, -80 ),
	      new Real( -3876417391528891904L, -87 ),
	      new Real( 3148707412902082560L, -94 ),
    };
    
    Real x = new Real( mantissa, exponent );

    // normalize argument
    while( x.greaterThan( PI ) )
      x = x.subtract( TWO_PI );
    while( x.lessThan( PI.negate() ) )
      x = x.add( TWO_PI );
    
    // now the argument is limited by [+/-] pi; arguments greater than
    // pi/2 become pi - argument, arguments smaller than -pi/2 become
    // -pi - argument

    if( x.greaterThan( HALF_PI ) )
      x = PI.subtract( x );
    
    if( x.lessThan( HALF_PI.negate() ) )
      x = PI.negate().subtract( x );
    
    Real x2 = x.multiply( x );
    Real x3 = x2.multiply( x );
    Real p = a[5].multiply( x2 ).add( a[4] ).multiply( x2 ).add( a[3] ).multiply( x2 )
      .add( a[2] ).multiply( x2 ).add( a[1] );
    return x2.multiply( p ).add( a[0] ).multiply( x3 ).add( x );
  }
  
  public final Real cos()
  {
    // Uses cos(x) = sin(x + pi/2), so the range folding in sin covers cos as well.
    Real x = new Real( mantissa, exponent );
    x = x.add( HALF_PI );
    return x.sin();
  }

  public final Real tan()
  {
    Real x = new Real( mantissa, exponent );
    Real c = x.cos();
    // A cosine within (1,-17) of zero gives NaN; abs() works on a copy, c is still needed.
    if( new Real( c ).abs().lessThan( new Real( 1, -17 )) )
      {
	ExpressionEvaluator.errorMessage += " error in tan() ";
        return new Real( 0, 0, 1 );
      }
    // The sine is only computed once the cosine test has passed.
    Real s = x.sin();
    return s.divide( c );
  }

  public final Real acos()
  {
    // A not-a-number from asin is returned as it stands; otherwise acos x = pi/2 - asin x.
    Real x = new Real( mantissa, exponent );
    Real asin = x.asin();
    if( asin.special == 1 )
      return new Real( 0, 0, 1 );
    else
      return HALF_PI.subtract( asin );
  }

  public final Real asin()
  {
    Real x = new Real( mantissa, exponent );
    // Outside [-1, 1] the result is not-a-number; at exactly -1 and 1 the root below would be
    // zero, so -pi/2 and pi/2 are returned directly.
    if( x.lessThan( ONE.negate() ) || x.greaterThan( ONE ) )
      {
	ExpressionEvaluator.errorMessage += " error in asin() ";
        return new Real( 0, 0, 1 );
      }
    if( x.isEqualTo( ONE.negate() ) )
      return HALF_PI.negate();
    if( x.isEqualTo( ONE ) )
      return HALF_PI;
    // asin x is computed as atan(x / sqrt(1 - x*x)).
    Real y = ONE.subtract( x.multiply( x ));
    y = x.divide( y.sqrt() );
    y = y.atan();
    return y;
  }

  public final Real atan()
  {
    // atan of the interval base points, high parts
    Real[] atanHi = {
		  new Real( 8552788783625223168L, -64 ),
		  new Real( 7244019458077122560L, -63 ),
		  new Real( 9064672144995806208L, -63 ),
		  new Real( 7244019458077122560L, -62 ),
    };
    
    // atan of the interval base points, low parts
    Real[] atanLo = {
		  new Real( 7542962615142025216L, -118 ),
		  new Real( 5086983782422027264L, -117 ),
		  new Real( 4620167564204372992L, -118 ),
		  new Real( 5086983782422027264L, -116 ),
    };

    Real[] a = {
		  new Real( 6148914691236443136L, -64 ),
		  new Real( -7378697629438251008L, -65 ),
		  new Real( 5270498301900225536L, -65 ),
		  new Real( -4099276200485904896L, -65 ),
		  new Real( 3353945377069645824L, -65 ),
		  new Real( -5675602872044729344L, -66 ),
		  new Real( 4915004456865973248L, -66 ),
		  new Real( -4304415011762811903L, -66 ),
		  new Real( 7344575572220554240L, -67 ),
		  new Real( -5391108584181382144L, -67 ),
		  new Real( 4806725691177976832L, -68 ),
    };

    Real x = new Real( mantissa, exponent );
    // isNeg is taken before abs(), which rewrites x; the sign is put back on the result at the
    // end.
    boolean isNeg = x.lessThan( ZERO );
  
    Real y, xx, xm, p, pm;
    int interv;
  
    // The thresholds (7,-4), (11,-4), (19,-4) and (39,-4) split y into five bands; the smallest is
    // used as is, and the others are mapped to a reduced argument, choosing the atanHi and atanLo
    // entry by interv.
    y = x.abs();
    if( y.lessThan( new Real( 7, -4 )))
      {
	interv = -1;
      }
    else if( y.lessThan( new Real( 19, -4 )))
      {
	if( y.lessThan( new Real( 11, -4 )))
	  {
	    interv = 0;
	    y = new Real( 2, 0 ).multiply( y ).subtract( ONE ).divide( new Real( 2, 0 ).add( y ));
	  }
	else
	  {
	    interv = 1;
	    y = y.subtract( ONE ).divide( y.add( ONE ));
	  }
      }
    else if( y.lessThan( new Real( 39, -4 )))
      {
	interv = 2;
	y = y.subtract( new Real( 3, -1 )).divide( new Real( 3, -1 ).multiply( y ).add( ONE ));
      }
    else
      {
	interv = 3;
	y = new Real( -1, 0 ).divide( y );
      }
  
    // calculate the polynominals
  
    xx = y.multiply( y );
    xm = xx.multiply( xx );
    p = xm.multiply( a[10] ).add( a[8] ).multiply( xm ).add( a[6] ).multiply( xm ).add( a[4] )
      .multiply( xm ).add( a[2] ).multiply( xm ).add( a[0] ).multiply( xx );
    pm = xm.multiply( a[9] ).add( a[7] ).multiply( xm ).add( a[5] ).multiply( xm ).add( a[3] )
      .multiply( xm ).add( a[1] ).multiply( xm );
    
    // now calc atan(x)
    
    if( interv < 0 )
      {
	if( isNeg )
	  return y.subtract( y.multiply( p.add( pm ))).negate();
	return y.subtract( y.multiply( p.add( pm )));
      } 
    // The small low part is folded in before the high part atanHi is added.
    Real ret = atanHi[interv].subtract( y.multiply( p.add( pm )).subtract( atanLo[interv] ).subtract( y ));
    if( isNeg )
      return ret.negate();
    return ret;
  }
  
  public final Real factorial( Real a )
  {
    Real result;
    long i, n;

    // Above 500 the Stirling formula is used and above 10000 the result is not-a-number; the
    // estimate note is appended to errorMessage only once. Only the argument a is used, not this.
    if( a.toLong() > 500 )
      {
	n = a.toLong();
       if( n > 10000 )
	 {
	   ExpressionEvaluator.errorMessage += " fac() would take to long";
	   return new Real( 0, 0, 1 );
	 }
       else if( ExpressionEvaluator.errorMessage.indexOf( " (Stirling estimate)" ) < 0 )
	 ExpressionEvaluator.errorMessage += " (Stirling estimate)";
       // Stirling: n! = (2*n*pi)^(1/2) * (n/e)^n * (1 + 1/12n)
       result = PI.multiply(2).multiply( n ).sqrt().multiply( new Real( n ).divide( E ).pow( new Real( n )).multiply( ONE.add( ONE.divide( new Real( n ).multiply( 12 )))));
       return result;
    }
    // Plain product 2 * 3 * ... * n, so 5 gives 120 and any n below 2 gives 1.
    result = new Real( 1,  0 );
    i = 2;
    n = a.toLong();
    while( i <= n )
    {
      result = result.multiply( i );
      i++;
    }
    return result;
  }

  public final Real binomial( long k )
  {
    long m, n;
    Real h;

    // n is the raw mantissa, exponent ignored; k = 0 starts at 1, runs no loop and divides by 0! =
    // 1.
    n = mantissa;

    h = new Real( k == 0 ? 1 : n );
    // n(n-1)...(n-k+1) / k!, 1 for k = 0; for n = 5, k = 2: 5 * 4 = 20, divided by 2! gives 10.
    if( k < 200)
      {
	for(int i = (int) k - 1; i > 0; i-- )
	  {
	    n--;
	    h = h.multiply( n );
	  }
      }
    else
      {
	// For k of 200 or more the result is n! / (n-k)! / k!, each factorial possibly a Stirling
	// estimate.
	h = factorial( new Real( n ));
	m = n - k;
	h = h.divide( factorial( new Real( m )));
      }
    h = h.divide( factorial( new Real( k )));
    return h;
  }

  public final long remainder( long a, long b)
  {
    // Same sign rule as Java's %: remainder(-7, 3) = -7 - (-2 * 3) = -1; b = 0 throws
    // ArithmeticException from the division.
    return a - ( a / b ) * b;
  }

  public final Real mod(long b)
  {
    // This value is truncated to a long before the remainder is taken.
    long l = new Real( mantissa, exponent ).toLong();
    return new Real( remainder( l, b ));
  }

  public final long gcd( long a, long b )
  {
    // Euclid's algorithm: (12, 18) goes to (18, 12), (12, 6), (6, 0), giving 6; the sign is
    // dropped, and gcd(0, 0) is 0.
    while( b != 0 )
    {
      long c = remainder( a, b );
      a = b;
      b = c;
    }

    if( a >= 0 )
      return a;
    else
      return -a;
  }

  public final Real gcd( Real a )
  {
    // Both values are truncated to longs by toLong first.
    long l1 = new Real( mantissa, exponent ).toLong();
    long l2 = a.toLong();
    return new Real( gcd( l1, l2 ));
  }

  public final boolean isPrime( long a )
  {
    // n ends as the smallest value with n*n > a, and every divisor from 2 to n-1 is tried: for 25,
    // n is 6 and 5 divides it. For any a of 3 or less, including 0, 1 and negatives, nothing is
    // tested and true is returned.
    long n = 0;
    while( n * n <= a )
      n++;
    for( long i = 2; i < n; i++)
      if( a % i == 0 )
	return false;
    return true;
  }

  // brent's factorization algorithm

  public final long findFactor( long a )
  {
    // The random start is halved until it is at most a - 2.
    Random random = new Random();
    long r = 1;
    long power = 2;
    long x = random.nextLong();

    while( x > a-2 )
      x /= 2;

    long xs = x;
    do
    {
      // A factor of 2, 3, 5, 7, 11 or 13 returns the cofactor a / p, not p: 6 returns 3.
      if( a % 2 == 0 )
        return a / 2;
      if( a % 3 == 0 )
        return a / 3;
      if( a % 5 == 0 )
        return a / 5;
      if( a % 7 == 0 )
        return a / 7;
      if( a % 11 == 0 )
        return a / 11;
      if( a % 13 == 0 )
        return a / 13;
      r++;
      // x steps as x*x - 1 modulo a, and each value is compared by gcd with xs, which is reset to
      // the current value whenever the step count r reaches the next power of two. A shared
      // divisor other than 1 and a is returned; the loop has no other exit.
      long x1 = remainder( x * x - 1, a );
      long d = gcd( xs - x1, a );
      if( d != 1 && d != a )
        return d;
      if( r == power )
      {
        xs = x1;
        power = 2 * power;
      }
      x = x1;
    }
    while( true );
  }

  public final String factorize()
  {
    long a, b;
    int pos = 1;
    String result = "";

    // The value is truncated to a long; a negative value is factored by magnitude and printed with
    // a leading minus.
    a = new Real( mantissa, exponent ).toLong();
    if( a < 0 )
    {
      a *= -1;
      pos = 0;
    }
    else
      if( a == 0 )
        return "0";

    // Each found factor is reduced with findFactor until prime, then appended and divided out: 12
    // gives factor 6, reduced to 3, leaving 4; 4 gives 2, leaving 2, which is prime, so the text
    // is "3*2*2".
    while( !isPrime( a ))
      {
	b = findFactor( a );
	while( !isPrime( b ))
	  b = findFactor( b );
	if( b == 0 )
	  break;
	result = result + b + "*";
	a /= b;
      }
    if( pos == 0 )
      result = "-" + result;
    return result + a;
  }

  public final Real powInt(Real a, long b)
  {
    Real x;
    boolean neg = false;

    // Uses a, not this. The bits of |b| are scanned from bit 62 down, squaring each step and
    // multiplying by a on a set bit; for b = 5 (binary 101) x goes a, a^2, a^5. A negative b takes
    // the reciprocal at the end.
    x = new Real( 1 );
    if( b < 0 )
      {
	neg = true;
	b *= -1;
      }
    
    long mask = 0x4000000000000000L;
    while( mask > 0 )
      {
	x = x.multiply( x );
	if( (b & mask ) == mask )
	  x = x.multiply( a );
	mask /= 2;
      }
    
    if( neg )
       x = ONE.divide( x );
    return x;
  }

  public final Real pow( Real a )
  {
    Real x = new Real( mantissa, exponent );
    // Only a's exponent field is tested, so an integer stored as (20, -1) in base 10 takes the
    // exp(a * ln x) path, where a negative base gives not-a-number.
    if( a.exponent == 0 )
      return powInt( x, a.toLong() );
    if( x.lessThan( ZERO ) )
      return new Real( 0, 0, 1 );
    x = a.multiply(x.ln());
    return x.exp();
  }

  public final Real sqrt()
  {
    final long levels = 5;
    Real x = new Real( mantissa, exponent );

    // Zero and one return themselves and negatives not-a-number; an x below 1 is inverted and its
    // root inverted at the end.
    if( x.isEqualTo( ZERO ) )
      return new Real( ZERO );
    if( x.lessThan( ZERO ) )
      return new Real( 0, 0, 1 );
    if( x.isEqualTo( ONE ) )
      return new Real( ONE );
    int n = 0;

    boolean neg = false;
    if( x.lessThan( ONE ) )
      {
        neg = true;
	x = ONE.divide( x );
      }
    // Each division by 16 is undone by one multiplication of the root by 4, so x ends in (1, 16]
    // before the iteration.
    while( x.greaterThan( new Real( 16 )) )
    {
      x = x.divide( 16 );
      n++;
    }

    // Five rounds of z2 = (z2 + x / z2) * Real(1, -1), starting from 2.
    Real z2 = new Real( 2 );
    for( int i = (int)levels; i > 0; i-- )
    {
      Real z1 = z2.add( x.divide( z2 ));
      z2 = z1.multiply( new Real( 1, -1 ));
    }
    while( n > 0 )
    {
      n--;
      z2 = z2.multiply( 4 );
    }
    if( neg )
      z2 = ONE.divide( z2 );
    return z2;
  }
}
