/*
 * Static tables that map enum ordinals to fixed case numbers: four ValueKind constants map to 1
 * through 4, and three ModeKind constants map to 1 through 3.
 */
package com.apptimize;

class EnumIndexMap
{
	static final int[] kindIndex;
	static final int[] modeIndex;

	static
	{
		// Sized by values().length so every ordinal is a valid index; constants that are never
		// assigned keep 0.
		kindIndex = new int[ValueKind.values().length];

		try
		{
			// Swallowing NoSuchFieldError leaves a missing constant's slot at 0 instead of failing
			// class initialization.
			kindIndex[ValueKind.b.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
			// ignore
		}

		try
		{
			kindIndex[ValueKind.d.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
			// ignore
		}

		try
		{
			kindIndex[ValueKind.a.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
			// ignore
		}

		try
		{
			kindIndex[ValueKind.e.ordinal()] = 4;
		}
		catch (NoSuchFieldError e)
		{
			// ignore
		}

		modeIndex = new int[ModeKind.values().length];

		try
		{
			modeIndex[ModeKind.d.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
			// ignore
		}

		try
		{
			modeIndex[ModeKind.c.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
			// ignore
		}

		try
		{
			modeIndex[ModeKind.a.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
			// ignore
		}
	}
}
