import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Computes the lunar year data /lyd that CalendarScreen reads:
 *     java tools/LunarData.java src/main/resources/lyd
 *
 * One record of 3 bytes (low byte first) per year Y from -4000 to 9999:
 * bits 0-11 months 1-12 of lunar year Y have 30 days, bit 12 its leap month
 * has 30 days, bits 13-16 the month that the leap month follows (0: none),
 * bits 17-23 the days from 1 January of Y to Tet of Y.
 *
 * Vietnamese rules: local time UTC+7; a month begins on the day of a new moon;
 * month 11 holds the winter solstice; where 13 months begin between one month 11
 * and the next, the first of them that holds no major solar term is the leap
 * month. New moons (ch. 49) and the sun's longitude (ch. 25, 27) follow Meeus,
 * Astronomical Algorithms; Delta T follows Espenak and Meeus.
 */
public final class LunarData
{
    private static final int FIRST = -4000, LAST = 9999;

    private static final double TIME_ZONE = 7.0 / 24.0;

    private static final double[] PLANETARY_COEFFICIENTS =
    {
        0.000325, 0.000165, 0.000164, 0.000126, 0.000110, 0.000062, 0.000060,
        0.000056, 0.000047, 0.000042, 0.000040, 0.000037, 0.000035, 0.000023
    };
    private static final double[][] PLANETARY_ARGUMENTS =
    {
        {299.77, 0.107408}, {251.88, 0.016321}, {251.83, 26.651886}, {349.42, 36.412478},
        {84.66, 18.206239}, {141.74, 53.303771}, {207.14, 2.453732}, {154.84, 7.306860},
        {34.52, 27.261239}, {207.19, 0.121824}, {291.34, 1.844379}, {161.72, 24.198154},
        {239.56, 25.513099}, {331.55, 3.592518}
    };

    private static double sin(double degrees)
    {
        return StrictMath.sin(StrictMath.toRadians(degrees));
    }

    /* Delta T (TT - UT) in days for a decimal year */
    private static double deltaT(double y)
    {
        double u = (y - 1820) / 100, t, dt;
        if (y < -500 || y >= 2150)
            dt = -20 + 32 * u * u;
        else if (y < 500)
        {
            u = y / 100;
            dt = 10583.6 + u * (-1014.41 + u * (33.78311 + u * (-5.952053 + u * (-0.1798452 + u * (0.022174192 + u * 0.0090316521)))));
        }
        else if (y < 1600)
        {
            u = (y - 1000) / 100;
            dt = 1574.2 + u * (-556.01 + u * (71.23472 + u * (0.319781 + u * (-0.8503463 + u * (-0.005050998 + u * 0.0083572073)))));
        }
        else if (y < 1700)
        {
            t = y - 1600;
            dt = 120 + t * (-0.9808 + t * (-0.01532 + t / 7129));
        }
        else if (y < 1800)
        {
            t = y - 1700;
            dt = 8.83 + t * (0.1603 + t * (-0.0059285 + t * (0.00013336 - t / 1174000)));
        }
        else if (y < 1860)
        {
            t = y - 1800;
            dt = 13.72 + t * (-0.332447 + t * (0.0068612 + t * (0.0041116 + t * (-0.00037436 + t * (0.0000121272 + t * (-0.0000001699 + t * 0.000000000875))))));
        }
        else if (y < 1900)
        {
            t = y - 1860;
            dt = 7.62 + t * (0.5737 + t * (-0.251754 + t * (0.01680668 + t * (-0.0004473624 + t / 233174))));
        }
        else if (y < 1920)
        {
            t = y - 1900;
            dt = -2.79 + t * (1.494119 + t * (-0.0598939 + t * (0.0061966 - t * 0.000197)));
        }
        else if (y < 1941)
        {
            t = y - 1920;
            dt = 21.20 + t * (0.84493 + t * (-0.076100 + t * 0.0020936));
        }
        else if (y < 1961)
        {
            t = y - 1950;
            dt = 29.07 + t * (0.407 + t * (-1.0 / 233 + t / 2547));
        }
        else if (y < 1986)
        {
            t = y - 1975;
            dt = 45.45 + t * (1.067 + t * (-1.0 / 260 - t / 718));
        }
        else if (y < 2005)
        {
            t = y - 2000;
            dt = 63.86 + t * (0.3345 + t * (-0.060374 + t * (0.0017275 + t * (0.000651814 + t * 0.00002373599))));
        }
        else if (y < 2050)
        {
            t = y - 2000;
            dt = 62.92 + t * (0.32217 + t * 0.005589);
        }
        else
            dt = -20 + 32 * u * u - 0.5628 * (2150 - y);
        return dt / 86400;
    }

    private static double year(double jd)
    {
        return 2000 + (jd - 2451545.0) / 365.25;
    }

    /* the sun's apparent longitude in degrees at the dynamical time jde */
    private static double sunLongitude(double jde)
    {
        double t = (jde - 2451545.0) / 36525;
        double l0 = 280.46646 + t * (36000.76983 + t * 0.0003032);
        double m = 357.52911 + t * (35999.05029 - t * 0.0001537);
        double c = (1.914602 - t * (0.004817 + t * 0.000014)) * sin(m) + (0.019993 - t * 0.000101) * sin(2 * m) + 0.000289 * sin(3 * m);
        double longitude = l0 + c - 0.00569 - 0.00478 * sin(125.04 - 1934.136 * t);
        return longitude - 360 * StrictMath.floor(longitude / 360);
    }

    /* the dynamical time of the new moon of lunation k (k = 0: 6 January 2000) */
    private static double newMoon(int k)
    {
        double t = k / 1236.85, t2 = t * t, t3 = t2 * t, t4 = t3 * t;
        double jde = 2451550.09766 + 29.530588861 * k + 0.00015437 * t2 - 0.000000150 * t3 + 0.00000000073 * t4;
        double e = 1 - 0.002516 * t - 0.0000074 * t2;
        double m = 2.5534 + 29.10535670 * k - 0.0000014 * t2 - 0.00000011 * t3;
        double mm = 201.5643 + 385.81693528 * k + 0.0107582 * t2 + 0.00001238 * t3 - 0.000000058 * t4;
        double f = 160.7108 + 390.67050284 * k - 0.0016118 * t2 - 0.00000227 * t3 + 0.000000011 * t4;
        double omega = 124.7746 - 1.56375588 * k + 0.0020672 * t2 + 0.00000215 * t3;
        jde += -0.40720 * sin(mm) + 0.17241 * e * sin(m) + 0.01608 * sin(2 * mm) + 0.01039 * sin(2 * f)
            + 0.00739 * e * sin(mm - m) - 0.00514 * e * sin(mm + m) + 0.00208 * e * e * sin(2 * m)
            - 0.00111 * sin(mm - 2 * f) - 0.00057 * sin(mm + 2 * f) + 0.00056 * e * sin(2 * mm + m)
            - 0.00042 * sin(3 * mm) + 0.00042 * e * sin(m + 2 * f) + 0.00038 * e * sin(m - 2 * f)
            - 0.00024 * e * sin(2 * mm - m) - 0.00017 * sin(omega) - 0.00007 * sin(mm + 2 * m)
            + 0.00004 * sin(2 * mm - 2 * f) + 0.00004 * sin(3 * m) + 0.00003 * sin(mm + m - 2 * f)
            + 0.00003 * sin(2 * mm + 2 * f) - 0.00003 * sin(mm + m + 2 * f) + 0.00003 * sin(mm - m + 2 * f)
            - 0.00002 * sin(mm - m - 2 * f) - 0.00002 * sin(3 * mm + m) + 0.00002 * sin(4 * mm);
        for (int i = 0; i < PLANETARY_COEFFICIENTS.length; i++)
            jde += PLANETARY_COEFFICIENTS[i] * sin(PLANETARY_ARGUMENTS[i][0] + PLANETARY_ARGUMENTS[i][1] * k - (i == 0 ? 0.009173 * t2 : 0)); /* A1 has a T^2 term */
        return jde;
    }

    /* the local (UTC+7) day number, as the Julian day number, that holds the dynamical time jde */
    private static int localDay(double jde)
    {
        return (int) StrictMath.floor(jde - deltaT(year(jde)) + 0.5 + TIME_ZONE);
    }

    private static int newMoonDay(int k)
    {
        return localDay(newMoon(k));
    }

    /* the index (0-11) of the last major solar term begun before the local day starts */
    private static int majorTerm(int day)
    {
        double jd = day - 0.5 - TIME_ZONE;
        return (int) (sunLongitude(jd + deltaT(year(jd))) / 30);
    }

    /* the lunation that begins month 11, the month that holds the winter solstice of year y */
    private static int month11(int y)
    {
        double jde = 2451900.0 + 365.2422 * (y - 2000);
        for (int i = 0; i < 10; i++)
            jde += 58 * sin(270 - sunLongitude(jde));
        int solstice = localDay(jde);
        int k = (int) StrictMath.floor((jde - 2451550.09766) / 29.530588861);
        while (newMoonDay(k) > solstice)
            k--;
        while (newMoonDay(k + 1) <= solstice)
            k++;
        return k;
    }

    /* the code's own day number: Julian calendar up to 4 October 1582, Gregorian afterwards (as CalendarScreen) */
    private static int toJulianDay(int dateDay, int dateMonth, int dateYear)
    {
        if (dateYear <= 1582 && (dateYear != 1582 || dateMonth <= 10) && (dateYear != 1582 || dateMonth != 10 || dateDay <= 14))
            return 367 * dateYear - (7 * (dateYear + 5001 + (dateMonth - 9) / 7)) / 4 + (275 * dateMonth) / 9 + dateDay + 1729776;
        return 367 * dateYear - (7 * (dateYear + (dateMonth + 9) / 12)) / 4 - (3 * ((dateYear + (dateMonth - 9) / 7) / 100 + 1)) / 4 + (275 * dateMonth) / 9 + dateDay + 1721028;
    }

    public static void main(String[] args) throws IOException
    {
        int[] codes = new int[LAST - FIRST + 1];
        int start = month11(FIRST - 1);
        /* each pass numbers the months from month 11 of year y - 1 up to month 11 of year y */
        for (int y = FIRST; y <= LAST + 1; y++)
        {
            int end = month11(y);
            int leap = end; /* none */
            if (end - start == 13)
            {
                for (leap = start + 1; majorTerm(newMoonDay(leap)) != majorTerm(newMoonDay(leap + 1)); leap++)
                {
                }
            }
            int number = 11;
            for (int k = start; k < end; k++)
            {
                boolean isLeap = (k == leap);
                if (!isLeap && k > start)
                    number = (number % 12) + 1;
                int lunarYear = (number >= 11) ? y - 1 : y;
                if (lunarYear < FIRST || lunarYear > LAST)
                    continue;
                int day = newMoonDay(k);
                int code = codes[lunarYear - FIRST];
                if (newMoonDay(k + 1) - day == 30)
                    code |= 1 << (isLeap ? 12 : number - 1);
                if (isLeap)
                    code |= number << 13;
                if (number == 1 && !isLeap)
                    code |= (day - (toJulianDay(1, 1, lunarYear) + 1)) << 17;
                codes[lunarYear - FIRST] = code;
            }
            start = end;
        }
        FileOutputStream out = new FileOutputStream(args[0]);
        for (int i = 0; i < codes.length; i++)
        {
            out.write(codes[i]);
            out.write(codes[i] >>> 8);
            out.write(codes[i] >>> 16);
        }
        out.close();
    }
}
