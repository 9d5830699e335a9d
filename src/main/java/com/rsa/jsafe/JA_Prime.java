package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * Prime search over odd candidates: a sieve by every odd prime up to 65521, then either a Fermat
 * test or a Rabin test followed by a Lucas test. Scratch integers are made from the candidate's
 * own class through its no-argument constructor.
 */
public final class JA_Prime
{
    /**
     * Storage for the first 53 odd prime numbers.
     */
    private static short [] firstSmallPrimes =
      {    3,   5,   7,  11,  13,  17,  19,  23,  29,  31,
          37,  41,  43,  47,  53,  59,  61,  67,  71,  73,
          79,  83,  89,  97, 101, 103, 107, 109, 113, 127,
         131, 137, 139, 149, 151, 157, 163, 167, 173, 179,
         181, 191, 193, 197, 199, 211, 223, 227, 229, 233,
         239, 241, 251
      };

    /**
     * The index of the last entry in firstSmallPrimes.
     */
    private static int LAST_INDEX = 52;

    /**
     * The largest prime that fits into 16 bits; small primes are
     * generated up to this value.
     */
    private static int MAX_SMALL_PRIME = 65521;

    /**
     * The number of iterations of the Rabin test for the given bit length.
     */
    static int requiredIterationsForRabin(int nBits)
    {
        // Fixed at 50 whatever the bit length.
        return 50;
    }

    /**
     * The number of entries in the sieve of candidate offsets.
     */
    private static int PRIME_ROSTER_SIZE = 500;

    /**
     * Algorithm:
     *     if any of the 2nd, 3rd and 4th parameters is null then the Rabin
     *     and Lucas Lehmer tests will not be performed; a Fermat test is
     *     used instead.
     *
     * Steps:
     * 1. If the bit length is out of range throw.
     * 2. Set the candidate to be odd.
     * 3. If the 2nd, 3rd and 4th parameters are non-null find R.
     * 4. Setup the Prime Roster (PR).
     * 5. Remove candidates with small prime divisors from range using PR.
     * 6. Test the remaining candidates.
     */
    public static boolean
    findPrime(
        JCMPInteger candidate,
        JCMPInteger qParam,      // used in finding R & Lucas Lehmer test
        JCMPInteger dParam,      // used in finding R & Lucas Lehmer test
        JCMPInteger fermatCheck, // used in finding R
        int rDelta,              // used in finding R
        java.security.SecureRandom rng
    )
    throws JSAFE_InputException
    {
        // The candidate is changed in place; on true it holds the prime found. Because it has at
        // least 101 bits, it can never equal a sieving prime, so any small divisor means it is
        // composite.
        boolean fp512Style = false;
        int bits = candidate.getBitLength();

        if (bits < 101 || bits > 2048) {
            throw new JSAFE_InputException("Cannot build a prime, the length is inappropriate.");
        }

        // declared here in order to be used in finally block
        JCMPInteger inc = null;
        JCMPInteger tempRem = null;
        JCMPInteger rParam = null;
        JCMPInteger temp = null;

        try {
            // The sieve offsets below assume an odd start that steps by 2.
            candidate.setBit(0, 1);
            Class cc = candidate.getClass();
            inc = (JCMPInteger)cc.newInstance();
            tempRem = (JCMPInteger)cc.newInstance();
            // This path needs all three of qParam, dParam and fermatCheck. generateR has to use
            // qParam and dParam here, before the tests below reuse them as scratch and overwrite
            // them.
            if (qParam != null && dParam != null && fermatCheck != null) {
                fp512Style = true;
                rParam = (JCMPInteger)cc.newInstance();
                temp = (JCMPInteger)cc.newInstance();
                if (!generateR(cc, rDelta, rParam, qParam, dParam,
                        fermatCheck, temp)) {
                    return false;
                }
                // rParam holds the modulus and temp holds R. These steps raise the candidate to a
                // value congruent to R modulo rParam and not below the original. Example with q =
                // 3, d = 5: rParam = 15 and R = 4; a candidate of 100 leaves 10, temp becomes 94,
                // which is smaller, so the candidate becomes 109.
                candidate.modReduce(rParam, tempRem);
                temp.addInPlace(candidate);
                temp.subtractInPlace(tempRem);
                if (candidate.compareTo(temp) <= 0) {
                    candidate.setValue(temp);
                }
                else {
                    temp.add(rParam, candidate);
                }
                // An odd rParam fixes an even candidate; with an even rParam every reachable value
                // is even, so the search returns false.
                if (candidate.getBit(0) == 0) {
                    if (rParam.getBit(0) == 0) {
                        return false;
                    }
                    candidate.addInPlace(rParam);
                }
                // Double R if it is odd.
                if (rParam.getBit(0) == 1) {
                    // Stepping by twice an odd rParam keeps every sieve entry odd and still
                    // congruent to R.
                    rParam.addInPlace(rParam);
                }
            }
            // Entry i stands for candidate + i * step, where step is 2 or rParam, and a 1 marks a
            // value with a small prime factor. Only 500 values are covered; if none passes, false
            // is returned.
            byte[] prt = new byte[PRIME_ROSTER_SIZE];
            int [] nextSmallPrime = new int[2];
            for (;;) {
                // *********************************************** Find next prime in list
                getNextSmallPrime(nextSmallPrime);
                // Primes arrive as 3, 5, 7, ... up to 65521; 2 is left out because every entry is
                // odd. The loop ends right after sieving with 65521.
                int currentSmallPrime = nextSmallPrime[0];
                inc.setValue(currentSmallPrime);
                candidate.modReduce(inc, tempRem);
                byte [] tr = tempRem.toOctetString();
                int mod = 0;
                // Convert the remainder to an int.
                for (int j = 0; j < tr.length; j++) {
                    // The remainder is below 65521, so it fits in an int.
                    mod = mod << 8 | (tr[j] & 0xFF);
                }
                int i = 0;
                // A zero remainder leaves i at 0 and marks the candidate itself.
                if (mod != 0) {
                    // ******************************* Get next entry to change in array
                    if (rParam != null) {
                        i = findEvenDivisor(rParam, inc, temp,
                                currentSmallPrime, mod,
                                prt.length - 1);
                    }
                    else {
                        // Example with p = 3: a candidate leaving 1 gives i = 1 (7 + 2 = 9); one
                        // leaving 2 gives i = 2 (5 + 4 = 9).
                        if ((mod & 1) == 1) {
                            i = (currentSmallPrime - mod) / 2;
                        }
                        else {
                            i = currentSmallPrime - (mod / 2);
                        }
                    }
                }
                // ********************************* Remove divisible values from array
                while (i < prt.length) {
                    prt[i] = 1;
                    // p steps add a multiple of p, so every p-th entry after the first hit shares
                    // the factor.
                    i += currentSmallPrime;
                }
                // *********************************** Check to see we have reached end
                if (!(currentSmallPrime < MAX_SMALL_PRIME) ||
                        currentSmallPrime <= 0) {
                    break;
                }
            }
            // *************************************************  Iterate through prt
            int addValue = 0;
            // addValue counts steps since the last value tested, so the candidate jumps straight
            // to the next unmarked entry. Example: marks 0, 1, 1, 0 test offset 0, then jump 3
            // steps.
            for (int i = 0; i < prt.length; i++) {
                if (prt[i] != 0) {
                    addValue++;
                    continue;
                }
                if (rParam != null) {
                    inc.setValue(addValue);
                    rParam.multiply(inc, temp);
                    candidate.addInPlace(temp);
                }
                else {
                    candidate.addInPlace(addValue << 1);
                }
                addValue = 1;

                // ********************* Check candidate for Periods of One
                boolean result = false;
                // A remainder of 1 means fermatCheck divides candidate - 1; such candidates are
                // skipped without testing.
                if (fermatCheck != null) {
                    candidate.modReduce(fermatCheck, tempRem);
                    inc.setValue(1);
                    if (inc.compareTo(tempRem) == 0) {
                        continue;
                    }
                }

                // **************** Check candidate for possible prime state
                if (fp512Style == true) {
                    if (qParam == null) {
                        qParam = (JCMPInteger)cc.newInstance();
                    }
                    if (dParam == null) {
                        dParam = (JCMPInteger)cc.newInstance();
                    }
                    if (temp == null) {
                        temp = (JCMPInteger)cc.newInstance();
                    }
                    // First check with Rabin test.
                    result =
                        rabinTest(
                            candidate,
                            inc,
                            tempRem,
                            qParam,
                            rng
                        );
                    // The Lucas test runs only after the Rabin test passes; both use inc, tempRem,
                    // qParam, dParam and temp as scratch.
                    if (result == true) {
                        result =
                            lucasLehmerTest(
                                cc,
                                candidate,
                                inc,
                                tempRem,
                                qParam,
                                dParam,
                                temp
                            );
                    }
                }
                else {
                    // Use Fermat test.
                    result =
                        fermatTest(
                            candidate,
                            inc,
                            tempRem
                        );
                }

                // If candidate is prime return true.
                if (result == true) {
                    return true;
                }
            }
        } catch (InstantiationException ex) {
            // Failure to create scratch integers and arithmetic errors both surface as
            // JSAFE_InputException.
            throw new JSAFE_InputException("Could not build a prime.");
        } catch (IllegalAccessException ex) {
            throw new JSAFE_InputException("Could not build a prime.");
        } catch (JSAFE_Exception ex) {
            throw new JSAFE_InputException("Could not build a prime.");
        } finally {
            // Runs on every exit, including success; the candidate is not cleared because it
            // carries the result.
            if (inc != null) {
                inc.clearSensitiveData();
            }
            if (tempRem != null) {
                tempRem.clearSensitiveData();
            }
            if (temp != null) {
                temp.clearSensitiveData();
            }
            if (rParam != null) {
                rParam.clearSensitiveData();
            }
        }
        return false;
    }

    /**
     * Advances to the next small prime. Element 0 holds the prime and
     * element 1 the index into firstSmallPrimes; both are set to 0 once
     * no prime up to MAX_SMALL_PRIME is left.
     */
    static void
    getNextSmallPrime(int [] nextSmallPrime)
    {
        // A fresh array starts at {0, 0}. The first 53 calls walk the table; later calls test odd
        // numbers by trial division with it, which is exact up to 65521 because any composite
        // below 257 * 257 = 66049 has a prime factor of at most 251. On exhaustion both elements
        // go back to 0, so a further call restarts at 3.
        if (nextSmallPrime[1] <= LAST_INDEX) {
            nextSmallPrime[0] = firstSmallPrimes[nextSmallPrime[1]];
            nextSmallPrime[1]++;
            return;
        }
        else if (nextSmallPrime[0] < MAX_SMALL_PRIME) {
            // get next prime
            nextSmallPrime[0] += 2;
            for (;;) {
                int i;
                for (i = 0; i <= LAST_INDEX; i++) {
                    if (nextSmallPrime[0] % firstSmallPrimes[i] == 0) {
                        // nextSmallPrime is not prime
                        break;
                    }
                }
                if (i > LAST_INDEX) {
                    // nextSmallPrime is prime. Exit.
                    return;
                }
                if (nextSmallPrime[0] > MAX_SMALL_PRIME) {
                    // very big numbers
                    break;
                }
                nextSmallPrime[0] += 2;
            }
        }
        nextSmallPrime[0] = 0;
        nextSmallPrime[1] = 0;
    }

    /**
     * A Fermat test.
     */
    public static
    boolean
    fermatTest (
        JCMPInteger candidate,
        JCMPInteger tmpInteger1,
        JCMPInteger tmpInteger2
    )
    throws JSAFE_InputException
    {
        if (candidate == null) {
            throw new JSAFE_InputException("Candidate prime is null");
        }

        if (candidate.isZero()) {
            return false;
        }

        // Passes only if b^N mod N equals b for b = 3, 5, 7 and 11.
        for (int i = 0; i < 4; i++) {
            tmpInteger1.setValue(firstSmallPrimes[i]);
            tmpInteger1.modExp(candidate, candidate, tmpInteger2);
            if (tmpInteger2.compareTo(tmpInteger1) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sub-routine of findPrime.
     */
    private static
    boolean
    generateR (
        Class cc,
        int rDelta,
        JCMPInteger tempQ,
        JCMPInteger qParam,
        JCMPInteger dParam,
        JCMPInteger fermatCheck,
        JCMPInteger tempState
    )
    {
        try {
            // An even fermatCheck selects the case whose step is 8 * q * d. Equal q and d are
            // refused there, since 8 * q then has no inverse modulo d. Any failure makes findPrime
            // return false instead of throwing.
            if (fermatCheck.getBit(0) == 0) {
                if (qParam.compareTo(dParam) == 0) {
                    return false;
                }
                return generateREvenExpoCase(cc, rDelta, tempQ, qParam,
                        dParam, tempState);
            }
            return generateROddExpoCase(cc, tempQ, qParam, dParam, tempState);
        } catch (JSAFE_Exception ex) {
            return false;
        } catch (IllegalAccessException ia_ex) {
            return false;
        } catch (InstantiationException i_ex) {
            return false;
        }
    }

    /**
     * Sub-routine of generateR.
     */
    private static
    boolean
    generateROddExpoCase (
        Class cc,
        JCMPInteger tempQ,
        JCMPInteger qParam,
        JCMPInteger dParam,
        JCMPInteger tempState
    )
    {
        JCMPInteger tempVal1 = null;
        JCMPInteger tempVal2 = null;

        try {
            tempVal1 = (JCMPInteger)cc.newInstance();
            tempVal2 = (JCMPInteger)cc.newInstance();

            // Find R.
            qParam.multiply(dParam, tempQ);
            // tempQ receives q * d. The two products are congruent to 1 mod q and 0 mod d, and to
            // 1 mod d and 0 mod q, so their difference R is 1 mod q and -1 mod d. Example with q =
            // 3, d = 5: 10 - 6 = 4. q and d must be coprime.
            pInvModQTimesP(cc, dParam, qParam, tempVal1);
            pInvModQTimesP(cc, qParam, dParam, tempVal2);
            // Both products are below q * d, so adding it once keeps the difference in the range 0
            // to q * d without changing R modulo q or d.
            if (tempVal1.compareTo(tempVal2) < 0) {
                tempVal1.addInPlace(tempQ);
            }
            tempVal1.subtract(tempVal2, tempState);
            return true;
        } catch (InstantiationException in_ex) {
            return false;
        } catch (IllegalAccessException ia_ex) {
            return false;
        } catch (JSAFE_Exception ex) {
            return false;
        } finally {
            if (tempVal1 != null) {
                tempVal1.clearSensitiveData();
            }
            if (tempVal2 != null) {
                tempVal2.clearSensitiveData();
            }
        }
    }

    /**
     * Sub-routine of generateR.
     */
    private static
    boolean
    generateREvenExpoCase (
        Class cc,
        int rDelta,
        JCMPInteger tempQ,
        JCMPInteger qParam,
        JCMPInteger dParam,
        JCMPInteger tempState
    )
    throws JSAFE_InputException,
          InstantiationException,
          IllegalAccessException
    {
        // Find R.
        // Combines rDelta with the inverses of (q * d) mod 8, (8 * d) mod q
        // and (8 * q) mod d; tempQ receives 8 * q * d.
        JCMPInteger eightDivQ = (JCMPInteger)cc.newInstance();
        JCMPInteger qdProd = (JCMPInteger)cc.newInstance();
        JCMPInteger eightModQ = (JCMPInteger)cc.newInstance();
        JCMPInteger modInv = (JCMPInteger)cc.newInstance();
        JCMPInteger prdQ = (JCMPInteger)cc.newInstance();
        JCMPInteger eightDivD = (JCMPInteger)cc.newInstance();

        // The result is congruent to rDelta mod 8, to 1 mod q and to -1 mod d. The inverses need q
        // * d to be odd and q and d to be coprime. R may exceed 8 * q * d, and findPrime relies
        // only on its residue. An even rDelta makes R even, so findPrime returns false.
        qParam.multiply(dParam, qdProd);
        eightModQ.setValue(8);
        qdProd.modReduce(eightModQ, eightDivQ);
        eightDivQ.modInvert(eightModQ, modInv);
        modInv.multiply(qdProd, eightDivQ);
        qdProd.multiply(eightModQ, tempQ);
        qdProd.setValue(rDelta);
        eightDivQ.multiply(qdProd, modInv);
        dParam.multiply(eightModQ, qdProd);
        qdProd.modReduce(qParam, eightDivQ);
        eightDivQ.modInvert(qParam, qdProd);
        qdProd.multiply(eightModQ, eightDivQ);
        eightDivQ.multiply(dParam, prdQ);
        qParam.multiply(eightModQ, qdProd);
        qdProd.modReduce(dParam, eightDivQ);
        eightDivQ.modInvert(dParam, qdProd);
        qdProd.multiply(eightModQ, eightDivQ);
        eightDivQ.multiply(qParam, eightDivD);
        modInv.add(prdQ, tempState);
        // If the sum is less than eightDivD add tempQ before subtracting.
        if (tempState.compareTo(eightDivD) < 0) {
            // tempQ is 0 modulo 8, q and d, so adding it keeps every congruence; eightDivD is
            // below tempQ, so the result is not negative.
            tempState.addInPlace(tempQ);
        }
        tempState.subtractInPlace(eightDivD);
        return true;
    }

    /**
     * Sub-routine of findPrime to find the first sieve index whose
     * candidate is divisible by the given small prime.
     */
    private static
    int
    findEvenDivisor (
        JCMPInteger rParam,
        JCMPInteger prime,
        JCMPInteger tempVal,
        int currPrime,
        int mod,
        int limit
    )
    {
        try {
            // Entry i leaves mod + i * (rParam mod p) modulo p, and the loop looks for the first i
            // of at least 1 where this is 0. Example: p = 7, mod = 3 and rParam mod 7 = 2 give 5,
            // then 0, so i = 2. If p divides rParam, the value never changes and limit + 1 comes
            // back, so nothing is marked. Errors return the same.
            rParam.modReduce(prime, tempVal);
            byte [] t = tempVal.toOctetString();
            int tempInt = 0;
            // Convert the remainder to an int.
            for (int j = 0; j < t.length; j++) {
                tempInt = tempInt << 8 | (t[j] & 0xff);
            }
            int i = 1;
            for (mod = (mod + tempInt) % currPrime;
                mod != 0;
                mod = (mod + tempInt) % currPrime,
                i++) {
                if (i > limit) {
                    return i;
                }
            }
            return i;
        } catch (JSAFE_Exception ex) {
            return limit + 1;
        }
    }

    /**
     * Rabin test.
     */
    public static
    boolean
    rabinTest (
        JCMPInteger candidate,
        JCMPInteger qParam,
        JCMPInteger dParam,
        JCMPInteger fermatCheck,
        java.security.SecureRandom rng
    )
    {
        int requiredIterations =
            requiredIterationsForRabin(candidate.getBitLength());
        return
            RTWithIterationCount(
                candidate,
                qParam,
                dParam,
                fermatCheck,
                rng,
                requiredIterations
            );
    }

    /**
     * Rabin test sub-routine.
     */
    public static
    boolean
    RTWithIterationCount (
        JCMPInteger candidate,
        JCMPInteger qParam,
        JCMPInteger dParam,
        JCMPInteger fermatCheck,
        java.security.SecureRandom rng,
        int requiredIterations
    )
    {
        int iterations = 0;
        byte [] rndByte = null;
        try {
            // ********* Power and Test candidate for Rabin state
            int vodd, rnBits;
            // rmask clears the unused high bits of the top byte. Example: a 1023-bit candidate
            // gives 1023 % 8 = 7, rnBits = 1 and rmask = 0x7F.
            rnBits = candidate.getBitLength() % 8;
            if (rnBits != 0) {
                rnBits = 8 - rnBits;
            }
            int rmask = 0xFF >> rnBits;
            // qParam receives u, with N - 1 = 2^vodd * u; an even candidate gives -1 and fails at
            // once.
            vodd = findOddFactor(candidate, qParam);
            if (vodd < 0) {
                return false;
            }
            rndByte = candidate.toOctetString();
            // Either way setSeed then mixes in the candidate bytes, which for
            // java.security.SecureRandom adds to the existing seed instead of replacing it.
            if (rng == null) {
                rng = new java.security.SecureRandom(rndByte);
            }
            rng.setSeed(rndByte);
            int failedTests = 0;
            for (int a = 0; a < requiredIterations; a++) {
                // Pick a random base b with 2 <= b < candidate.
                do {
                    // A draw is repeated until 2 <= b < N, and every draw, kept or not, counts
                    // toward iterations.
                    rng.nextBytes(rndByte);
                    iterations++;
                    rndByte[0] = (byte)(rndByte[0] & rmask);
                    dParam.setValue(rndByte, 0, rndByte.length);
                } while ((dParam.getBitLength() < 2) ||
                       (dParam.compareTo(candidate) >= 0));
                // The first failing base ends the loop.
                if (!rabinStep(candidate, qParam, dParam, fermatCheck, vodd)) {
                    failedTests++;
                    break;
                }
            }

            // Candidate is in the RABIN state so return true.
            return (failedTests == 0);
        } catch (JSAFE_Exception ex) { // safe fail in case of internal errors
        } finally {
            // Pad the number of random draws to a multiple of six.
            int moduloIterations = iterations % 6;
            // Example: 50 bases with 7 redraws make 57 draws, so 3 more follow to reach 60. This
            // also happens on the error path.
            while ((moduloIterations != 0) && (moduloIterations < 6)) {
                if (rndByte == null) {
                    rndByte = new byte [1];
                }
                rng.nextBytes(rndByte);
                moduloIterations++;
            }
            if (rndByte != null) {
                JSAFE_Obfuscator.overwrite(rndByte);
            }
            // These are the caller's objects and are cleared here.
            if (qParam != null) {
                qParam.clearSensitiveData();
            }
            if (dParam != null) {
                dParam.clearSensitiveData();
            }
        }
        // Signal a fail if candidate is not in the Rabin state.
        return false;
    }

    /**
     * sub-routine used in Rabin test.
     */
    static
    boolean
    rabinStep (
        JCMPInteger candidate,
        JCMPInteger qParam,
        JCMPInteger dParam,
        JCMPInteger fermatCheck,
        int vodd
    )
    {
        try {
            int i = 0;
            // fermatCheck receives b^u mod N. A 1 at the start passes, and so does N - 1 among the
            // first vodd values b^u, b^2u, and so on. A 1 reached after a squaring fails, and so
            // does reaching vodd values without N - 1.
            dParam.modExp(qParam, candidate, fermatCheck);
            while (true) {
                if ((fermatCheck.getBitLength() == 1) &&
                        (fermatCheck.getBit(0) == 1)) {
                    break;
                }
                // The 1 added here lets compareTo against the candidate detect N - 1; it is
                // removed again before squaring.
                fermatCheck.addInPlace(1);
                if (fermatCheck.compareTo(candidate) == 0) {
                    return true;
                }
                i++;
                if (i < vodd) {
                    fermatCheck.subtractInPlace(1);
                    fermatCheck.modMultiply(fermatCheck, candidate, dParam);
                    fermatCheck.setValue(dParam);
                    continue;
                }
                return false;
            }
            return i == 0;
        } catch (JSAFE_Exception ex) {
            return false;
        } finally {
            if (fermatCheck != null) {
                fermatCheck.clearSensitiveData();
            }
        }
    }

    /**
     * Find the 'v' factor in N - 1 = (2^v)u; qParam receives u.
     */
    static int
    findOddFactor (
        JCMPInteger candidate,
        JCMPInteger qParam
    )
    {
        try {
            qParam.setValue(candidate);
            qParam.subtractInPlace(1);
            int result = 0;
            // Example: N = 13 gives N - 1 = 12 = 2^2 * 3, so 2 is returned and qParam holds 3. An
            // even N makes N - 1 odd, and -1 is returned.
            while (qParam.getBit(result) == 0) {
                result++;
            }
            if (result == 0) {
                return -1;
            }
            qParam.shiftRightByBits(result);
            return result;
        } catch (JSAFE_Exception e) {
            return -1;
        }
    }

    /**
     * A Lucas Lehmer test.
     */
    static boolean lucasLehmerTest(
        Class cc,
        JCMPInteger candidate,
        JCMPInteger qParam,
        JCMPInteger nPlusOne,
        JCMPInteger halfModN,
        JCMPInteger lucasU,
        JCMPInteger lucasV
    )
    {
        JCMPInteger bigD = null;
        JCMPInteger tempVal = null;
        try {
            // findDParam leaves D modulo N in qParam; nPlusOne, halfModN and lucasU are its scratch
            // and are reset below.
            if (findDParam(
                candidate,
                qParam,
                nPlusOne,
                halfModN,
                lucasU) == false) {
                return false;
            }

            bigD = (JCMPInteger)cc.newInstance();
            tempVal = (JCMPInteger)cc.newInstance();

            // Generate Lucas-Lehmer sequence.
            nPlusOne.setValue(candidate);
            // The bits of N + 1 below the top one drive the ladder from k = 1. Example: N + 1 = 6
            // = 110 in binary gives a doubling and an increment to k = 3, then a doubling to k =
            // 6.
            nPlusOne.addInPlace(1);
            int nBits = nPlusOne.getBitLength();
            halfModN.setValue(nPlusOne);
            // (N + 1) / 2 is the inverse of 2 modulo odd N, which adjustUV uses to halve.
            halfModN.shiftRightByBits(1);
            // U and V for k = 1 are both 1.
            lucasU.setValue(1);
            lucasV.setValue(1);
            for (int i = nBits - 2; i >= 0; i--) {
                if (adjustUV(
                    nPlusOne.getBit(i),
                    candidate,
                    qParam,
                    halfModN,
                    lucasU,
                    lucasV,
                    bigD,
                    tempVal
                ) == false) {
                    return false;
                }
            }

            // If the U value computed in the above loop is equal to 0
            // then return true.
            if ((lucasU.getBitLength() == 1) &&
                    (lucasU.getBit(0) == 0)) {
                return true;
            }
            return false;
        } catch (JSAFE_Exception ex) {
            return false;
        } catch (InstantiationException in_ex) {
            return false;
        } catch (IllegalAccessException ia_ex) {
            return false;
        } finally {
            if (bigD != null) {
                bigD.clearSensitiveData();
            }
            if (tempVal != null) {
                tempVal.clearSensitiveData();
            }
        }
    }

    /**
     * Helper function of lucasLehmerTest.
     * Picks D from 5, -7, 9, -11, ... so that its Jacobi symbol over the
     * candidate is -1; qParam receives D modulo the candidate.
     */
    static boolean
    findDParam(
        JCMPInteger candidate,
        JCMPInteger qParam,
        JCMPInteger dParam,
        JCMPInteger u,
        JCMPInteger v
    )
    {
        try {
            int dSign = 1;
            dParam.setValue(5);

            qParam.setValue(5);

            // evaluateJacobi consumes its first argument, so qParam is rebuilt from dParam after
            // each miss and again after the loop. A negative D is kept as N - |D|. D = 9 is a
            // square and never gives -1, so the search passes on to -11.
            while (evaluateJacobi(qParam, candidate, u, v) != -1) {
                dParam.addInPlace(2);

                dSign *= -1;

                // dSign is the sign of D and dParam holds |D|.
                if (dSign == -1) {
                    candidate.subtract(dParam, qParam);
                }
                else {
                    qParam.setValue(dParam);
                }
            }
            if (dSign == -1) {
                candidate.subtract(dParam, qParam);
                return true;
            }

            qParam.setValue(dParam);
            return true;
        } catch (JSAFE_Exception ex) {
            return false;
        }
    }

    /**
     * Helper function for findDParam(). Returns the Jacobi symbol of the
     * first argument over the second.
     */
    static int
    evaluateJacobi(
        JCMPInteger a,
        JCMPInteger modulus,
        JCMPInteger n,
        JCMPInteger remainder
    )
    {

        try {
            int t;
            int zPlus = 1;

            // Only the copy in n changes for the second argument; a ends at zero.
            // Example: (5 / 7) turns into (2 / 5), which is -1 because 5 is 5 mod 8.
            n.setValue(modulus);

            while (true) {
                t = 0;
                if ((a.getBitLength() == 1) &&
                        (a.getBit(0) == 0)) {
                    break;
                }
                while (a.getBit(t) == 0) {
                    t++;
                }
                a.shiftRightByBits(t);
                // Removing an odd power of 2 flips the sign when n is 3 or 5 mod 8, the cases
                // where exactly one of bits 1 and 2 is set.
                if (((t & 1) == 1) &&
                        ((n.getBit(1) + n.getBit(2)) == 1)) {
                    zPlus *= -1;
                }
                // Reciprocity: the sign flips when both values are 3 mod 4.
                if (a.getBit(1) + n.getBit(1) == 2) {
                    zPlus *= -1;
                }
                n.modReduce(a, remainder);
                n.setValue(a);
                a.setValue(remainder);
            }
            // A final n above 1 is a shared factor, which gives 0.
            if (n.getBitLength() > 1){
                zPlus = 0;
            }
            return zPlus;
        } catch (JSAFE_Exception ex) {
            // findDParam treats the 1 returned on error as a miss and moves on.
            return 1;
        }
    }

    /**
     * Helper function of lucasLehmerTest: one doubling step of the Lucas
     * sequence, followed by an increment step when currValue is 1.
     * halfModN holds (N + 1) / 2, the inverse of 2 modulo N; lucasU holds U and
     * lucasV holds V.
     */
    static boolean
    adjustUV(int currValue,
        JCMPInteger candidate,
        JCMPInteger qParam,
        JCMPInteger halfModN,
        JCMPInteger lucasU,
        JCMPInteger lucasV,
        JCMPInteger temp1,
        JCMPInteger temp2
    )
    {
        try {
            lucasU.multiply(lucasU, temp1);    // U^2
            qParam.multiply(temp1, temp2);     // D * U^2
            lucasV.multiply(lucasV, temp1);    // V^2
            temp1.addInPlace(
                temp2); // V^2 + D * U^2
            halfModN.modMultiply(
                temp1,
                candidate,
                temp2); // new V = (V^2 + D * U^2) / 2 mod N
            lucasV.modMultiply(
                lucasU,
                candidate,
                temp1); // new U = U * V mod N
            // Both new values come from the old U and V, so neither is stored until both are
            // computed.
            lucasU.setValue(temp1);
            lucasV.setValue(temp2);
            if (currValue == 0) {
                return true;
            }
            // step from k to k + 1
            qParam.multiply(lucasU, temp1);    // D * U
            temp1.addInPlace(
                lucasV);           // (D * U) + V
            halfModN.modMultiply(
                temp1, candidate, temp2);   // new V = ((D * U) + V) / 2 mod N
            // U can be written in place here because the new V is already held in temp2
            // and lucasV still holds the old V.
            lucasU.add(lucasV, temp1);         // U + V
            halfModN.modMultiply(
                temp1, candidate, lucasU);  // new U = (U + V) / 2 mod N
            lucasV.setValue(temp2);
            return true;
        } catch (JSAFE_Exception ex) {
            return false;
        }
    }

    /**
     * Computes p * ((p mod a)^(-1) mod a) and returns it in rsltTemp.
     */
    private static void pInvModQTimesP(Class cc, JCMPInteger p,
        JCMPInteger a, JCMPInteger rsltTemp) throws JSAFE_InputException,
        InstantiationException, IllegalAccessException {
        JCMPInteger tmp1 = null;
        JCMPInteger tmp2 = null;
        try {
            tmp1 = (JCMPInteger)cc.newInstance();
            tmp2 = (JCMPInteger)cc.newInstance();

            // The result is 1 mod a and 0 mod p. Example: p = 3, a = 5: 3 has inverse 2 modulo 5,
            // which gives 6. p and a must be coprime for the inverse to exist.
            p.modReduce(a, tmp1);                // calculate p mod a and store in 'tmp1'
            tmp1.modInvert(a, tmp2);          // calculate tmp1^(-1) mod a
            tmp2.multiply(p, rsltTemp);       // calculate tmp2*p, pass result to caller
        }
        finally {
            // clear temp space
            if (tmp1 != null) {
                tmp1.clearSensitiveData();
            }
            if (tmp2 != null) {
                tmp2.clearSensitiveData();
            }
        }
    }
};
