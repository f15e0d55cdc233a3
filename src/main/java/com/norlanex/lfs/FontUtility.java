package com.norlanex.lfs;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

class FontUtility {

    /**
     * @brief       デフォルトのテキストサイズを計測
     * @param[in]   inText    文字列
     * @param[in]   inFontType   フォント名
     * @param[in]   inFontSize   フォントサイズ
     * @param[in]   inWidth   幅
     * @param[in]   inHeight  高さ
     */
    public static int MeasureText(String inText, String inFontType, int inFontSize, int inWidth, int inHeight) {
        // Negative sizes count as 0. The result packs height into the low 16 bits and width into
        // the high 16 bits. For example, 3 lines of 20 px at width 200 give (200 << 16) | 60 =
        // 13107260. Values over 65535 are cut by the masks.
        inWidth = (inWidth >= 0 ? inWidth :  0);
        inHeight = (inHeight >= 0 ? inHeight :  0);

        final String text = refactorString(inText);
        final Paint paint = new Paint();
        int measureWidth = 0;       // 計算結果の幅

        final String[] lineStrings = text.split("\\n");
        paint.setColor(Color.WHITE);
        paint.setTextSize(inFontSize);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(inFontType, Typeface.NORMAL));

        // 高さの計算をする
        // 1文字分の大きさを調べる
        final Paint.FontMetricsInt fontmetrics = paint.getFontMetricsInt();
        // Only used when inHeight > 0.
        final int maxLineCount = inHeight / (int)Math.ceil(fontmetrics.bottom - fontmetrics.top);

        int measureLines = 0;     // 改行された行数

        if (inWidth <= 0) {
            // inWidth = 0の場合、各行の文字列の幅で幅の計算をする
            for (String lineString : lineStrings)
            {
                final int measureTextWidth = (int)Math.ceil(paint.measureText(lineString));
                if (measureWidth < measureTextWidth)
                {
                    measureWidth = measureTextWidth;
                }
                ++measureLines;
                // With no width limit, counting stops once the lines fill inHeight.
                if (inHeight > 0 && measureLines >= maxLineCount)
                {
                    break;
                }
            }
        }
        else
        {
            // 幅と高さを計算する
            // 文字列を改行して行数を計算、幅は1番長い行
            for (String lineString : lineStrings) {
                int lines = countLinesWithMaxWidth(lineString, inWidth, paint);
                // Only lines that do not wrap raise measureWidth. Once it reaches inWidth, no
                // further lines are measured.
                if( lines <= 1 && measureWidth < inWidth) {
                    final int measureTextWidth = (int) Math.ceil(paint.measureText(lineString));
                    if (measureWidth < measureTextWidth) {
                        measureWidth = measureTextWidth;
                    }
                }
                measureLines += lines;
            }
        }

        int ret = ((measureLines * (int) Math.ceil(fontmetrics.bottom - fontmetrics.top)) & 0x0000FFFF);
        ret |= ((measureWidth & 0x0000FFFF) << 16);

        return ret;
    }

    /**
     * @brief       空行（先頭の改行や連続する改行）の前に空白を挿入する
     * @param[in]   string    文字列
     * @return      変換後文字列
     */
    private static String refactorString( String string )
    {
        String	returnString = "";
        // Empty input becomes one space, so it still measures one line.
        if ( string.compareTo( "" ) == 0 )
        {
            returnString += " ";
        }
        else
        {
            final StringBuilder	str = new StringBuilder(string);
            for (int pos = 0; (pos = str.indexOf("\n", pos)) != -1; )
            {
                // A newline at the start or right after another newline gets a space in front of
                // it. For example, "\n\nA" becomes " \n \nA".
                if (pos == 0 || str.charAt(pos - 1) == '\n')
                {
                    str.insert(pos, ' ');
                    // Steps past the inserted space and the newline.
                    pos += 2;
                }
                else
                {
                    ++pos;
                }
                if (pos > str.length() || pos == str.length())
                {
                    break;
                }
            }
            returnString = str.toString();
        }
        return returnString;
    }

    /**
     * @brief       幅内で改行数を計算
     * @param[in]   string    文字列
     * @param[in]   width     幅
     * @param[in]   paint     Paintクラス
     * @return      改行数
     */
    private static int countLinesWithMaxWidth( String string, int width, Paint paint )
    {
        int lines = 1;
        int currentPos = 0;
        final int maxPos = string.length();

        // Returns at least 1. Each pass measures from the current line start to index. When the
        // width is reached, the line breaks after the last space beyond the start, or else one
        // character back if the width was exceeded, though a line keeps at least one character.
        // Runs of spaces at the break are skipped. A break at the end of the string adds no line.
        for( int index = 1; index <= maxPos; ++index )
        {
            // 2. サブ文字列の幅を取得する
            final String  tmpString  = string.substring( 0, index );
            final float   lineWidth = (int)Math.ceil( paint.measureText( string, currentPos, index ) );
            if( lineWidth >= width )
            {
                // 3. スペースがあればそこで区切る
                int spaceAfterString = tmpString.lastIndexOf( " " );

                if( spaceAfterString != -1 && spaceAfterString > currentPos )
                {
                    // 4. スペースの距離まで区切り位置を移動
                    index = spaceAfterString + 1;
                }
                else
                {
                    // widthを1文字分超えたら戻す（行頭の1文字だけで超えた場合は戻さない）
                    if( lineWidth > width && index - 1 > currentPos )
                    {
                        index = index - 1;
                    }
                }
                // 5. 空白が連続であれば空白を飛ばして現在の位置を更新する
                while( index < maxPos && string.charAt( index ) == ' ' )
                {
                    index += 1;
                }

                // 6. サブ文字列を取得しなおして1文字ずつ幅を計算
                // 始点位置も更新
                currentPos = index;
                if( index < maxPos )
                {
                    lines = lines + 1;
                }
            }
        }
        return lines;
    }
}
