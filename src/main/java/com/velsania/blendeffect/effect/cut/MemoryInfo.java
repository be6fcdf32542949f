/*
 * Reads the first line of /proc/meminfo and returns the total memory in megabytes. The line is
 * split on whitespace, each token is logged with the line as the tag, and the second token is
 * taken as a count of kB. For example, "MemTotal: 3891200 kB" gives 3891200 * 1024 bytes, which
 * becomes 3800 MB. An IOException leaves the result at 0.
 */
package com.velsania.blendeffect.effect.cut;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemoryInfo
{
    public static long getTotalMemory(Context context)
    {
        String path = "/proc/meminfo";
        String firstLine;
        String[] parts;
        long totalMemory = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            firstLine = bufferedReader.readLine();
            parts = firstLine.split("\\s+");
            for (String num : parts) {
                Log.i(firstLine, num + "\t");
            }
            // Multiplying by a long literal makes the byte count a long, so large values do not
            // overflow int.
            totalMemory = Integer.valueOf(parts[1]).intValue() * 1024l;
            bufferedReader.close();
        } catch (IOException e) {
        }
        return totalMemory / 1024 / 1024;
    }
}
