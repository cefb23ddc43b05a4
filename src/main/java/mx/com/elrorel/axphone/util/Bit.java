/*
 * Applies a sequence of bit-field operations to a long, each on the bits from start to start +
 * length - 1. The operations rotate the field right or left, add to or subtract from it modulo
 * 2^length, or XOR it. swizzle reads opcodes and their arguments from an int array and feeds each
 * result into the next step; bits outside the field stay as they were.
 */
package mx.com.elrorel.axphone.util;

class Bit
{
	private static final int INDEX_OUT_OF_RANGE = 0x00;

	private static final int ROR = 0x00;

	private static final int ROL = 0x01;

	private static final int ADD = 0x02;

	private static final int SUBTRACT = 0x03;

	private static final int XOR = 0x04;

	/**
	 * Adds within the field modulo 2^length: start 4, length 4, val 0xF0 and add 1 give field
	 * 0x10, whose low four bits, 0, are written back, so the result is 0x00.
	 */
	private static synchronized long add(int start, int length, long val, long numToAdd)
	{
		int end = start + length - 1;

		long result = val;
		long field;

		for (int i = start; i <= end; ++i)
		{
			result &= ~(1L << i);
		}

		field = val >> start;
		field = field + numToAdd;

		for (int i = 0; i < length; ++i)
		{
			long bit = field & (1L << i);
			bit = bit << start;

			result |= bit;
		}

		return result;
	}

	/**
	 * Works like add with borrow wrapping: val 0x100, start 4, length 4, minus 1 gives field 0xF,
	 * so the result is 0x1F0.
	 */
	private static synchronized long subtract(int start, int length, long val, long numToSubtract)
	{
		int end = start + length - 1;

		long result = val;
		long field;

		for (int i = start; i <= end; ++i)
		{
			result &= ~(1L << i);
		}

		field = val >> start;
		field = field - numToSubtract;

		for (int i = 0; i < length; ++i)
		{
			long bit = field & (1L << i);
			bit = bit << start;

			result |= bit;
		}

		return result;
	}

	/**
	 * Flips the field bits where the operand has ones: start 8, length 4 and operand 5 flip bits 8
	 * and 10.
	 */
	private static long xor(int start, int length, long val, int operand)
	{
		long result = val;

		for (int i = 0; i < length; ++i)
		{
			long bit = operand & (1L << i);
			bit = bit << start;

			result ^= bit;
		}

		return result;
	}

	/**
	 * Moves each field bit up one place and the top bit down to start: start 0, length 4 turns
	 * 0b1001 into 0b0011. A length of 0 or 1 returns val unchanged, and a field reaching bit 48 or
	 * beyond yields 0.
	 */
	private static long rotateLeft(int start, int length, long val)
	{
		long result = val;

		if (length > 1)
		{
			int end = start + length - 1;

			// Bit's length is 48
			if (end >= 48)
			{
				result = 0;
			}
			else
			{
				for (int i = start; i <= end; ++i)
				{
					result &= ~(1L << i);
				}

				for (int i = start; i < end; ++i)
				{
					result |= (val & (1L << i)) << 1;
				}

				long bit = val & (1L << end);
				result |= bit >> (length - 1);
			}
		}

		return result;
	}

	/**
	 * Mirror of rotateLeft: over bits 0–3, 0b1001 becomes 0b1100; the same length and bit-48 rules
	 * apply.
	 */
	private static long rotateRight(int start, int length, long val)
	{
		long result = val;

		if (length > 1)
		{
			int end = start + length - 1;

			// Bit's length is 48
			if (end >= 48)
			{
				result = 0;
			}
			else
			{
				for (int i = start; i <= end; ++i)
				{
					result &= ~(1L << i);
				}

				for (int i = start + 1; i <= end; ++i)
				{
					result |= (val & (1L << i)) >> 1;
				}

				long bit = val & (1L << start);
				result |= bit << (length - 1);
			}
		}

		return result;
	}

	/**
	 * ROR and ROL each take two following ints (start, length); ADD, SUBTRACT and XOR each take
	 * three. For example {1,0,4, 4,8,4,5} rotates bits 0–3 left, then XORs bits 8–11 with 5. An
	 * unknown opcode consumes only itself, and an operation cut short by the end of the array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static synchronized long swizzle(long val, int [] operation)
	{
		long result = val;
		int op;
		int i, j = 0;

		while (j < operation.length)
		{
			op = operation[j++];

			switch (op)
			{
				case ROR:
				{
					i = operation[j++]; // First argument
					int length = operation[j++]; // Second argument

					result = rotateRight(i, length, result);
					break;
				}
				case ROL:
				{
					i = operation[j++]; // First argument
					int length = operation[j++]; // Second argument

					result = rotateLeft(i, length, result);
					break;
				}
				case ADD:
				{
					i = operation[j++]; // First argument
					int length = operation[j++]; // Second argument
					int numToAdd = operation[j++]; // Third argument

					result = add(i, length, result, numToAdd);
					break;
				}
				case SUBTRACT:
				{
					i = operation[j++]; // First argument
					int length = operation[j++]; // Second argument
					int numToSubtract = operation[j++]; // Third argument

					result = subtract(i, length, result, numToSubtract);
					break;
				}
				case XOR:
				{
					i = operation[j++]; // First argument
					int length = operation[j++]; // Second argument
					int toXor = operation[j++]; // Third argument

					result = xor(i, length, result, toXor);
					break;
				}
				default:
					break;
			}
		}

		return result;
	}
}
