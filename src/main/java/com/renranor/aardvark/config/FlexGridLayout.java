/*
 * Lays out visualizations in rows of boxes by turning each one's layoutBehavior string into CSS
 * class names. A behavior is an optional leading fraction of the row width followed by option
 * words; the visualizations are walked in list order while a running total tracks how much of the
 * current row is filled, so order changes the result. Any broken rule logs the visualization and
 * throws ConfigurationException, aborting the whole layout.
 */
package com.renranor.aardvark.config;

import com.renranor.aardvark.math.Fraction;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * This object supports the use of a boxwidth CSS class system to lay out an arbitrary set of boxes in rows with a
 * given width.
 *
 */
public class FlexGridLayout {

  private static final Logger logger = LoggerFactory.getLogger(FlexGridLayout.class);
  /**
   * Only plain digits on both sides match, so "1" alone and "0.5" are not fractions.
   */
  private static Pattern fractionRegex = Pattern.compile("^([0-9]+)/([0-9]+)$");

  // magic words enumerator
  private enum GridLayoutMagicWord {
    /**
     * Option words match case-insensitively by upper-casing the token, e.g. "full_height" selects
     * FULL_HEIGHT.
     */
    END,
    FULL,
    FULL_HEIGHT,
    FULL_WIDTH,
    MISFIT
  }


  /**
   * Maps (vizName, preferredDimensions) keys to the flexGrid window style that corresponds to those inputs.
   * We attempt to use the following allowable fractional window widths:
   * 1/1, 1/2, 1/3, 2/3, 1/4, and 3/4.
   *
   * @return a map between a viz and a list of boxwidth css class names.
   */
  public static Map<String, List<String>> parseGridLayout(
      List<Tuple2<String, String>> vizNamesAndBehaviorsList
  ) throws ConfigurationException {
    HashMap<String, List<String>> mappingToReturn = new HashMap<String, List<String>>();
    // Carries across iterations: reset to zero whenever a row is closed, either exactly filled or
    // ended early by END or by the last visualization.
    Fraction fractionOfCurrentRowUsed = newRowAtZero();
    int vizCount = 0;
    for (Tuple2<String, String> nameAndBehavior : vizNamesAndBehaviorsList) {
      String vizName = nameAndBehavior._1();
      String behavior = nameAndBehavior._2();
      vizCount++;
      if (behavior.trim().equals("")) {
        error("layoutBehavior must not be blank.", vizName);
      }
      // A bare "1" does not match the fraction pattern, so it becomes "1/1", e.g. "1 misfit" turns
      // into "1/1 misfit".
      if (behavior.startsWith("1 ") || behavior.equals("1")) {
        behavior = behavior.replace("1", "1/1");
      }
      // Tokens are split on single spaces; a double space gives an empty token, which is rejected
      // as an invalid option.
      String[] behaviorOptions = behavior.split(" ");
      String potentialFraction = behaviorOptions[0];

      final Fraction fraction = gracefullyParseFraction(potentialFraction);
      // Without a fraction the first token is read as an option too.
      int startIndex = 0;
      if (fraction != null) {
        startIndex = 1;
        if (fraction.numerator() > fraction.denominator()) {
          error("Fraction specified is greater than 1.", vizName);
        }
        if (fraction.denominator() > 4) {
          error("Only fractions that reduce to quarters, thirds, halves, " +
              "or one are supported.", vizName);
        }
      }

      // parse options
      Set<GridLayoutMagicWord> options = EnumSet.noneOf(GridLayoutMagicWord.class);
      for (int i = startIndex; i < behaviorOptions.length; i++) {
        String potentialMagicWord = behaviorOptions[i].toUpperCase();
        GridLayoutMagicWord option = null;
        try {
          option = GridLayoutMagicWord.valueOf(potentialMagicWord);
          if (fraction == null && option.equals(GridLayoutMagicWord.END)) {
            error("Row-ending option 'end' is not needed for a layoutBehavior " +
                "with no fraction. Please remove it.", vizName);
          }
          options.add(option);
        } catch (IllegalArgumentException e) {
          String message = potentialMagicWord + " is not a valid option for layout behavior.";
          error(message, vizName);
        }
      }

      List<String> htmlClassList = new ArrayList<>();
      // if the current row is on zero fill, add a left margin unless one of these conditions is met.
      if (
          fractionOfCurrentRowUsed.equals(0L) &&
          !options.contains(GridLayoutMagicWord.MISFIT) &&
          !options.contains(GridLayoutMagicWord.FULL_WIDTH) &&
          !options.contains(GridLayoutMagicWord.FULL)
      ) {
        htmlClassList.add("box-margin-left");
      }
      if (fraction != null) {
        htmlClassList.add(
            String.format("box-width-%d-%d", fraction.numerator(), fraction.denominator()));
        // Example: "1/2" then "1/4 end" then "2/3" as the last entry. The first starts a row with
        // a left margin and leaves 1/2 used; the second brings it to 3/4, and END adds
        // box-push-1-4 and a right margin and starts a new row; the third takes 2/3 and, being
        // last, gets box-push-1-3. A box filling the row exactly gets only the right margin, and
        // "1/2" followed by "3/4" overflows.
        fractionOfCurrentRowUsed = fractionOfCurrentRowUsed.plus(fraction);
        if (fractionOfCurrentRowUsed.compareTo(1L) == 0) {
          addRightMargin(htmlClassList);
          fractionOfCurrentRowUsed = newRowAtZero();
        } else if (fractionOfCurrentRowUsed.compareTo(1L) > 0) {
          rowOverflowError(vizName);
        } else if ( // less than 1
            options.contains(GridLayoutMagicWord.END) ||
            vizCount == vizNamesAndBehaviorsList.size()
        ) {
          Fraction one = new Fraction(1, 1);
          Fraction pushFraction = one.minus(fractionOfCurrentRowUsed);
          htmlClassList.add(String.format("box-push-%d-%d", pushFraction.numerator(), pushFraction.denominator()));
          addRightMargin(htmlClassList);
          fractionOfCurrentRowUsed = newRowAtZero();
        }
      }

      if (options.contains(GridLayoutMagicWord.FULL)) {
        // Checked after any fraction was added and the row possibly closed, so "1/1 full" passes
        // but "full" after a half-filled row fails.
        if (fractionOfCurrentRowUsed.compareTo(0L) > 0) {
          rowOverflowError(vizName);
        }
        htmlClassList.add("box-width-full");
        htmlClassList.add("box-height-full");
      }
      if (options.contains(GridLayoutMagicWord.FULL_HEIGHT)) {
        // Unlike FULL and FULL_WIDTH, full height places no demand on the row.
        htmlClassList.add("box-height-full");
      }
      if (options.contains(GridLayoutMagicWord.FULL_WIDTH)) {
        if (fractionOfCurrentRowUsed.compareTo(0L) > 0) {
          rowOverflowError(vizName);
        }
        htmlClassList.add("box-width-full");
      }

      // A repeated name replaces its earlier entry in the map, though both still count toward the
      // rows.
      mappingToReturn.put(vizName, htmlClassList);
    }
    return mappingToReturn;
  }

  private static Fraction newRowAtZero() {
    return new Fraction(0, 1);
  }

  private static void addRightMargin(List<String> htmlClassList) {
    htmlClassList.add("box-margin-right");
  }

  /**
   * Never returns normally; callers rely on the throw to stop processing the bad behavior.
   */
  private static void error(String message, String vizName) throws ConfigurationException {
    String preamble = "Grid layout issue for visualization {}: ";
    logger.error(preamble + message, vizName);
    throw new ConfigurationException();
  }

  private static void rowOverflowError(String vizName) throws ConfigurationException {
    error("layoutBehavior for this visualization overflows its row and the" +
        " preceding visualization needs the 'end' option if this was intentional.", vizName
    );
  }

  private static Fraction gracefullyParseFraction(String potentialFraction) {
    final Matcher fractionMatcher = fractionRegex.matcher(potentialFraction);
    if (fractionMatcher.matches()) {
      // The pattern does not bound digit count, so a number beyond the long range throws
      // NumberFormatException instead of ConfigurationException.
      final Long numerator = Long.valueOf(fractionMatcher.group(1));
      final Long denominator = Long.valueOf(fractionMatcher.group(2));
      return new Fraction(numerator, denominator);
    }
    return null;
  }

}
