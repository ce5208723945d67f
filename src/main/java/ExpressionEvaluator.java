import java.util.Random;
import java.util.Vector;

public final class ExpressionEvaluator {

	public static int
		base=10,
		outputBase=10,
		defaultBase=2,
		precision,
		angleMode=0;

	public static String
		errorMessage;

	String
		output;
	boolean
		keepParens;
	Real
		variable;
	static boolean
		pendingSolve=false;
	String[]
		functionNames={
			"pi","e","z","rand","-","sqrt","sin","cos","tan","asin","acos",
			"atan","exp","not","fact","!","bin","log","pol","xy","p",
			"mod","and","or","xor","/","*","-","+","gcd"
		},
		functionNamesUpper={
			"PI","E","Z","RAND","-","SQRT","SIN","COS","TAN","ASIN","ACOS",
			"ATAN","EXP","NOT","FACT","!","BIN","LOG","POL","XY","P",
			"MOD","AND","OR","XOR","/","*","-","+","GCD"
		};
	Vector
		tokens;

	final boolean isDigitChar(char c1) {
		 if ((c1>='0' && c1<='9') || c1=='.' || (base==16 && c1>='A' && c1<='F'))
			return true;
		else return false;
	}
	final boolean isParenChar(char c1) {
		if (c1=='(' || c1==')')
			return true;
		else return false;
	}
	final boolean isNumberAt(int pos){
		if (pos>=tokens.size()) return false;
		return ((Operand)tokens.elementAt(pos)).isNumberSet();
	}
	final boolean isOperatorAt(int pos){
		if (pos>=tokens.size()) return false;
		return ((Operand)tokens.elementAt(pos)).isIndexSet();
	}
	final boolean isTokenTextAt(int tokenNum, String stText){
		if (tokenNum>=tokens.size()) return false;
		return(((Operand)tokens.elementAt(tokenNum)).getText().equals(stText));
	}
	final void setTokenText(int pos, String text){
		((Operand)tokens.elementAt(pos)).setText(text);
	}
	final void setTokenValue(int pos, Real value){
		((Operand)tokens.elementAt(pos)).setNumber(value);
	}
	final void tokenize(String s1){
		int
			stringPos=0,
			tokenNum=0,
			tokenFinished=0;
		char
			currentChar='\u0000';
		String
			currentToken="";
		this.tokens=new Vector(100);
		if (0<s1.length())
			currentChar=s1.charAt(0);
		while (stringPos<s1.length()){
			if (isParenChar(currentChar)){								//  token is ( or )
				Operand operand1=new Operand();
				operand1.appendChar(currentChar);
				tokens.addElement(operand1);
				stringPos++;
				if (stringPos<s1.length())
						currentChar=s1.charAt(stringPos);
				else	currentChar='\u0000';
			}
			else if (isDigitChar(currentChar)){ 		//  token is probably a number
				while (isDigitChar(currentChar)){
					currentToken=currentToken+currentChar;
					stringPos++;
					if (stringPos<s1.length())
							currentChar=s1.charAt(stringPos);
					else	currentChar='\u0000';
				}
				Operand operand1=new Operand();
				int positionOfDot=currentToken.indexOf('.');
				// basic number format
				try {
					if (positionOfDot==-1){	// when there is no dot in the number eg, 12 or 0AF4
						operand1.setNumber(new Real(Long.parseLong(currentToken,base),0));
					} else {				// when there is dot in the number eg, 1.12 or 0F0.A4
						int tempCounter=positionOfDot-currentToken.length()+1;
						long value=Long.parseLong(currentToken.substring(0,positionOfDot)+currentToken.substring(positionOfDot+1),base);
						Real res=(new Real(value).multiply(new Real().powInt(new Real(base),tempCounter)));
						operand1.setNumber(new Real(res));
					}
				}
				catch (NumberFormatException e){
					errorMessage="wrong number format for input Base "+base;
				}
				tokens.addElement(operand1);
				currentToken="";
			} else {	// the token is not a valid number
				for (int tokenLength=5;tokenLength>0;tokenLength--){
					for (int functionNum=0;functionNum<functionNames.length;functionNum++){
						if (stringPos+tokenLength<=s1.length() && (functionNames[functionNum].equals(s1.substring(stringPos,stringPos+tokenLength)) ||
							(base!=16 && functionNamesUpper[functionNum].equals(s1.substring(stringPos,stringPos+tokenLength))))){
							Operand operand2=new Operand();
							// check to see for operator that are in a hyperbolic case
							if (functionNum>=6 && functionNum<=11 && (stringPos+tokenLength+1<=s1.length() && (s1.charAt(stringPos+tokenLength)=='h' || s1.charAt(stringPos+tokenLength)=='H'))){
								functionNum=functionNum+25; // add 25 to signify the hyperbolic case, that's why h is right after the last letter of the function name
								tokenLength++; // the token takes the h with it
							}
							operand2.setText(s1.substring(stringPos,stringPos+tokenLength));
							operand2.setIndex(functionNum);
							tokens.addElement(operand2);
							functionNum=functionNames.length;
							stringPos+=tokenLength;
							tokenLength=0;
							tokenFinished=1;
						}
					}
				}
				if (tokenFinished==0) stringPos++;
				tokenFinished=0;
				if (stringPos<s1.length())	currentChar=s1.charAt(stringPos);
				else						currentChar='\u0000';
			}
		}
	}
	final Operand findOperand(int position, boolean calculateForward, boolean withClear){
		int currentPosition;
		if (calculateForward) currentPosition=position+1;
		else				  currentPosition=position-1;
		while ((currentPosition>=0 && currentPosition<tokens.size()) && !isNumberAt(currentPosition)){
			if ((calculateForward && isTokenTextAt(currentPosition,"(")) ||
				(!calculateForward && isTokenTextAt(currentPosition,")"))) {
				setTokenText(currentPosition,"");
				applyOperators(calculateForward,currentPosition,true);
				if (calculateForward) currentPosition--;
				else				  currentPosition++;

			} else if (isOperatorAt(currentPosition)){
				if (withClear) output=output+"\nnot two operands in succession";
				else return null;
			}
			if (calculateForward) currentPosition++;
			else				  currentPosition--;
		}
		if (currentPosition>=0 && currentPosition<tokens.size()){
			if (currentPosition<tokens.size() && withClear)	((Operand)tokens.elementAt(currentPosition)).clearNumberSet();
			if (currentPosition<tokens.size()) return (Operand)tokens.elementAt(currentPosition);
			else return null;
		}
		else return null;
	}
	final Real operandValue(int position, boolean calculateForward){
		Operand tempOperand;
		tempOperand=findOperand(position,calculateForward,true);
		if (tempOperand==null) return null;
		return tempOperand.getNumber();
	}
	final void applyOperators(boolean calculateFromLeft, int textPos, boolean inBrackets)
	{
		int
			currentOperatorNum,
			currentOperatorText=0;
		Real
			top1stack=new Real(),
			top2stack=new Real();
		for (currentOperatorNum=0;currentOperatorNum<=36;currentOperatorNum++){ // 31 to 36: the hyperbolic functions, applied last
			currentOperatorText=textPos;
			while (currentOperatorText>=0 && currentOperatorText<tokens.size() && !(inBrackets && ((calculateFromLeft && isTokenTextAt(currentOperatorText,")")) || (!calculateFromLeft && isTokenTextAt(currentOperatorText,"(")))))
			{
				int operatorNum=((Operand)tokens.elementAt(currentOperatorText)).getIndex();
				if ((isOperatorAt(currentOperatorText) && operatorNum==currentOperatorNum)){
         	if (operatorNum==4){	// token is minus
						if (findOperand(currentOperatorText,false,false)==null && !(currentOperatorText>0 && isTokenTextAt(currentOperatorText-1,"!"))){	// unary minus, unless a factorial is on its left
							top1stack=operandValue(currentOperatorText,true);
							if (top1stack==null){
								errorMessage=errorMessage+"\n value missing in "+functionNames[operatorNum];
								return;
							}
							if (top1stack.special==1) {
								Real specialHandler=new Real();
								specialHandler.special=1;
								setTokenValue(currentOperatorText,specialHandler);
								return;
							}
							top1stack=top1stack.negate();
							setTokenValue(currentOperatorText,top1stack);
						} else {
							((Operand)tokens.elementAt(currentOperatorText)).setIndex(27);
						}
					} else if ((operatorNum>=5 && operatorNum<=14) || (operatorNum>=31 && operatorNum<=36)){// token is one operand operator
						top1stack=operandValue(currentOperatorText,true);
						if (top1stack==null){
							errorMessage=errorMessage+"\n value missing in "+functionNames[operatorNum%25];
							return;
						}
						if (top1stack.special==1) {
							Real specialHandler=new Real();
							specialHandler.special=1;
							setTokenValue(currentOperatorText,specialHandler);
							return;
						}
         	} else if (operatorNum>=16){ // token is two operand operator
						top2stack=operandValue(currentOperatorText,false);
						top1stack=operandValue(currentOperatorText,true);
						if (top2stack==null){
							errorMessage=errorMessage+"\nleft value missing in "+functionNames[operatorNum];
							return;
						}
						if (top1stack==null){
							errorMessage=errorMessage+"\n right value missing in "+functionNames[operatorNum];
							return;
						}
						if (top2stack.special==1 || top1stack.special==1) {
							Real specialHandler=new Real();
							specialHandler.special=1;
							setTokenValue(currentOperatorText,specialHandler);
							return;
						}
					}
					if ((operatorNum==6 || operatorNum==7 || operatorNum==8 || operatorNum==19) && (angleMode==0))
						top1stack=(top1stack.multiply(Real.PI)).divide(180);
					else if ((operatorNum==6 || operatorNum==7 || operatorNum==8 || operatorNum==19) && (angleMode==2))
						top1stack=(top1stack.multiply(Real.PI)).divide(200);
					switch(operatorNum){
						case 0: // pi
							setTokenValue(currentOperatorText,Real.PI);
							break;
						case 1: // e
							setTokenValue(currentOperatorText,Real.E);
							break;
						case 2: // z (variable)
							setTokenValue(currentOperatorText,variable);
							break;
						case 3: // rand
							Random r=new Random();
							setTokenValue(currentOperatorText,new Real(r.nextLong()>>>1,-63));
							break;
						case 5: // sqrt
							 setTokenValue(currentOperatorText,top1stack.sqrt());
							 break;
						case 6: // sin
							 setTokenValue(currentOperatorText,top1stack.sin());
						   break;
						case 7: // cos
							 setTokenValue(currentOperatorText,top1stack.cos());
							 break;
						case 8: // tan
							 setTokenValue(currentOperatorText,top1stack.tan());
							 break;
						case 9: // asin
							 top1stack=top1stack.asin();
							 break;
						case 10: // acos
							 top1stack=top1stack.acos();
							 break;
						case 11: // atan
							top1stack=top1stack.atan();
							break;
						case 12: // exponent
							setTokenValue(currentOperatorText,top1stack.exp());
							break;
						case 13: // not
              setTokenValue(currentOperatorText,new Real(~top1stack.toLong()-Long.MAX_VALUE-1));
							break;
						case 14: // factorize
              setTokenText(currentOperatorText,top1stack.factorize());
							break;
						case 15: // factorial
							top1stack=operandValue(currentOperatorText,false);
							if (top1stack==null){
								errorMessage=errorMessage+"\nfactorial needs a value on the left";
								return;
							}
              setTokenValue(currentOperatorText,top1stack.factorial(top1stack));
							break;
						case 16: // bin
							setTokenValue(currentOperatorText,top2stack.binomial(top1stack.toLong()));
							break;
						case 17: // logarithm
							setTokenValue(currentOperatorText,top1stack.ln().divide(top2stack.ln()));
							break;
						case 18: // to polar
							// find out size
							setTokenValue(currentOperatorText,((top2stack.multiply(top2stack)).add(top1stack.multiply(top1stack))).sqrt());
							top1stack=top1stack.divide(top2stack).atan();
							break;
						case 19: // to cartesian
							setTokenValue(currentOperatorText,(top1stack.cos()).multiply(top2stack));
							setTokenValue(currentOperatorText+1,(top1stack.sin()).multiply(top2stack));
							break;
						case 20: // to power p
							setTokenValue(currentOperatorText,top2stack.pow(top1stack));
							break;
						case 21:  // modulo
              setTokenValue(currentOperatorText,top2stack.mod(top1stack.toLong()));
              break;
						case 22: // and
							setTokenValue(currentOperatorText,new Real(top2stack.toLong()&top1stack.toLong()));
							break;
						case 23: // or
							setTokenValue(currentOperatorText,new Real(top2stack.toLong()|top1stack.toLong()));
							break;
						case 24: // xor
							setTokenValue(currentOperatorText,new Real(top2stack.toLong()^top1stack.toLong()));
							break;
						case 25: // divide
							if (!keepParens || pendingSolve){
								setTokenValue(currentOperatorText,top2stack.divide(top1stack));
								setTokenText(currentOperatorText,"");
								pendingSolve=false;
							}
							break;
						case 26: // times
						   setTokenValue(currentOperatorText,top2stack.multiply(top1stack));
							break;
						case 27: // subtract
								setTokenValue(currentOperatorText,top2stack.subtract(top1stack));
							break;
						case 28: // add
							setTokenValue(currentOperatorText,top2stack.add(top1stack));
							break;
		        case 29: // gcd
							setTokenValue(currentOperatorText,top2stack.gcd(top1stack));
							break;
						case 31: // sinh
							setTokenValue(currentOperatorText,(top1stack.exp().subtract(top1stack.negate().exp())).divide(2));
							break;
						case 32: // cosh
							setTokenValue(currentOperatorText,(top1stack.exp().add(top1stack.negate().exp())).divide(2));
							break;
						case 33: // tanh
							setTokenValue(currentOperatorText,(top1stack.exp().subtract(top1stack.negate().exp())).divide(top1stack.exp().add(top1stack.negate().exp())));
							break;
						case 34: // asinh
							setTokenValue(currentOperatorText,(top1stack.multiply(top1stack).add(1).sqrt().add(top1stack)).ln());
							break;
						case 35: // acosh
							setTokenValue(currentOperatorText,(top1stack.multiply(top1stack).subtract(Real.ONE).sqrt().add(top1stack)).ln());
							break;
						case 36: // atanh
							setTokenValue(currentOperatorText,(top1stack.add(1).divide(Real.ONE.subtract(top1stack))).ln().divide(2));
							break;
          }
					if (operatorNum!=14 && operatorNum!=25){
						setTokenText(currentOperatorText,"");
					}
					if (operatorNum==9 || operatorNum==10 || operatorNum==11 || operatorNum==18){
						if (operatorNum==18) currentOperatorText++;
						if (angleMode==0)			 setTokenValue(currentOperatorText,(top1stack.multiply(180)).divide(Real.PI));
						else if (angleMode==2) {top1stack=top1stack.multiply(200).divide(Real.PI); setTokenValue(currentOperatorText,top1stack);}
						else								 setTokenValue(currentOperatorText,top1stack);
						if (operatorNum==18) currentOperatorText--;
          }
					if (!pendingSolve && isOperatorAt(currentOperatorText) && (operatorNum==25) && keepParens && top2stack.fitsLong() && top1stack.fitsLong()){
						Real integerHandler=new Real(); long gcd;
						gcd=integerHandler.gcd(top2stack.toLong(),top1stack.toLong());
						setTokenValue(currentOperatorText-1,new Real(top2stack.toLong()/gcd));
						setTokenValue(currentOperatorText+1,new Real(top1stack.toLong()/gcd));
						((Operand)tokens.elementAt(currentOperatorText)).setIndex(25);
						pendingSolve=true;
					}

					if (keepParens && !inBrackets && operatorNum!=4) return;	// a minus and a bracket's inside don't end a step
				}
				if (calculateFromLeft) currentOperatorText++;
				else				   currentOperatorText--;
			}
		}
		if ((currentOperatorText>=0 && currentOperatorText<tokens.size()) && ((calculateFromLeft && isTokenTextAt(currentOperatorText,")")) || (!calculateFromLeft && isTokenTextAt(currentOperatorText,"(")))) {
			setTokenText(currentOperatorText,"");
		}
	}
	//
	// builds the display string from the remaining tokens, each followed by a space
	//
	final String formatTokens(){
		String outputStatus="";
		for (int currentToken=0; currentToken<tokens.size(); currentToken++){
			if (!isTokenTextAt(currentToken,"")){
				outputStatus=outputStatus+((Operand)tokens.elementAt(currentToken)).getText()+" ";
			}
			else if (isOperatorAt(currentToken)){
				int operatorNum;
				if ((operatorNum=((Operand)tokens.elementAt(currentToken)).getIndex())>=31)
					outputStatus=outputStatus+functionNames[operatorNum-25]+"h";
				else
					outputStatus=outputStatus+functionNames[operatorNum];
			}
			else if (((Operand)tokens.elementAt(currentToken)).isNumberSet()){
				outputStatus=outputStatus+((Operand)tokens.elementAt(currentToken)).getNumber().toString()+" ";
			}
		}
		return outputStatus;
	}
	final String evaluate(String s1, boolean keepParens)
	{
		output="";
		errorMessage="";
		precision=5;
		variable=new Real(1);
		this.keepParens=keepParens;
		tokenize(s1);
		applyOperators(true,0,false);
		if (keepParens==false){
			for (int i=0; i<tokens.size(); i++){
				if (isTokenTextAt(i,"(") || isTokenTextAt(i,")")) {
					setTokenText(i,"");
				}
			}
		}
		if (errorMessage.equals("") || errorMessage.equals(" (Stirling estimate)")) output=output+" = "+formatTokens()+errorMessage;
		else output=output+errorMessage;
		return output;
	}
	final Vector evaluateTokens(String s1,Real x)
	{
		output="";
		errorMessage="";
		precision=5;
		keepParens=false;
		variable=x;
		tokenize(s1);
		applyOperators(true,0,false);
		return tokens;
	}
	final Real parseDecimal(String decimalString){
		String temp="";
		Real result=new Real();
		char currentChar;
		int counter=0;
		int minus=0;
		while (counter<decimalString.length()){
			currentChar=decimalString.charAt(counter);
			if (currentChar=='-') minus=1;
			else if (isDigitChar(currentChar)){
				while (counter<decimalString.length() && isDigitChar(currentChar=decimalString.charAt(counter))) {
					temp=temp+decimalString.charAt(counter);
					counter++;
				}
				int positionOfDot=temp.indexOf('.');
				try {
					if (positionOfDot==-1){
						result=new Real(Long.parseLong(temp,base),0);
					} else {
						int tempCounter=positionOfDot-temp.length()+1;
						long value=Long.parseLong(temp=temp.substring(0,positionOfDot)+temp.substring(positionOfDot+1),base);
						result=new Real(value);
						result=result.multiply(new Real().powInt(new Real(base),tempCounter));
					}
				}
				catch (NumberFormatException e){
					errorMessage="wrong number format for input Base "+base;
					return result;
				}
			}
			counter++;
		}
		if (minus!=0) return result.negate();
		return result;
	}
}
