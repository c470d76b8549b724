/*
 * Holds the catalog of message patterns with {0}-style placeholders. A pattern plus arguments
 * becomes either a failure through Exceptions.fail or a printed notice. Formatting and printing
 * are both delegated to BoxSystem.performance, so the output and the placeholder rules follow that
 * object. A helper also turns a throwable's stack trace into text.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxLength;
import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.zalsaTixVersion;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Message {

    public static final Message QuerySyntax = Message
            .create("' {0} '  #from <table> where <condition> order by <field1> desc,<field2> limit <0,-1>  #Condition  == != < <= > >= & | #IFunction=[F1,F2,F3]");

    public static final Message CannotFindField = Message
            .create("CannotFindField '{0}'");

    public static final Message UnsupportedType = Message
            .create("UnsupportedType {0}");

    public static final Message TableIndexExisted = Message
            .create("TableIndexExisted {0}");

    public static final Message InvalidName = Message
            .create("Table,Index,Field Name Must (IsLetterOrDigit) {0} ");

    public static final Message TableNameTooLong = Message
            .create("TableNameMaxLength 32");

    public static final Message ColumnSizeLessThanOne = Message
            .create("ColumnSizeLessThenOne");

    public static final Message NotPrimitiveType = Message
            .create("NotPrimitiveType {0}");

    /**
     * The BoxLength class name is appended when this class initializes, so the text names the
     * annotation to apply.
     */
    public static final Message IndexFieldNeedLength = Message
            .create("IndexFieldNeedALength {0} " + BoxLength.class.getName());

    /**
     * Printed by SerializerFactory when a bean's estimated size is below 1, with the class name as
     * {0}.
     */
    public static final Message DynamicLengthWarning = Message
            .create("DynamicLength,  use  "
                    + BoxLength.class.getName()
                    + " set a fixed length. if is permanent object, ignore this message. {0}");

    public static final Message TableNotFound = Message
            .create("TableNotFound {0}");

    public static final Message DataBaseClosed = Message
            .create("DataBaseClosed");

    public static final Message BoxNotClosed = Message
            .create("box is not closed {0}");

    /**
     * Raised by SpaceReservations with the limit as {0} and the bytes actually written as {1}.
     */
    public static final Message OverLimitedLength = Message
            .create("OverLimitedLength {0},{1}");

    public static final Message StreamQueueFormatError = Message
            .create("StreamQueueFileFormatError {0}");

    public static final Message EmptyPageCount = Message
            .create("EmptyPageCount {0}, page will be reused except dynamicLength, if too much, use [BoxDefragment]  ");

    public static final Message UnexpectedExpression = Message
            .create("UnexpectedExpressionFlow Expect {0} Got {1}");

    public static final Message TryingRepair = Message.create("TryingRepair");

    public static final Message NotSafetyCloseBefore = Message
            .create("NotSafetyCloseBefore");

    public static final Message SwapFileBroken = Message
            .create("SwapFileIsBroken {0}");

    public static final Message DataChanged = Message.create("DataChanged");

    public static final Message NotMasterDB = Message
            .create("ThisNotMasterDB ( masterId over zero is Maser, under is Slave )");

    public static final Message RollbackOrCommitCalled = Message
            .create("Rollback or Commit is Called");

    public static final Message OverAllocatedSpace = Message
            .create("Over AllocatedSpace, try use [BoxLength], and call [Insert or Update(normal)] to ReAllocate.  defined {0} {1}");

    /**
     * Raised by SwapFirstStorage when a swap file already exists, with the swap type as {0} and
     * that file name as {1}.
     */
    public static final Message DatabaseTypeMismatch = Message
            .create("This is {0} Type Database , if you want to change , please backup and delete all < {1} >");

    public static final Message DefinitionMismatch = Message
            .create("{0}  Def {1},  Used {2} ");

    private final String pattern;

    private static Message create(String pattern) {
        return new Message(pattern);
    }

    private Message(String pattern) {
        this.pattern = pattern;
    }

    private static String formatMessage(String pattern, Object... args) {
        return BoxSystem.performance.MessageFormat(pattern, args);
    }

    /**
     * The generic return type lets callers use raise where a value is expected. The result comes
     * from Exceptions.fail with the formatted text.
     */
    public <T> T raise(Object... args) {
        return Exceptions.fail(formatMessage(pattern, args));
    }

    public void print(Object... args) {
        printMessage(pattern, args);
    }

    /**
     * Nothing is formatted when printing is disabled. Any error while formatting or printing goes
     * to CallUnhandledException instead of reaching the caller.
     */
    public static void printMessage(String pattern, Object... args) {
        if (BoxSystem.performance.PrintEnable) {
            try {
                BoxSystem.performance.Print(formatMessage(pattern, args));
            } catch (Throwable err) {
                BoxSystem.performance.CallUnhandledException(
                        zalsaTixVersion.class, err);
            }
        }
    }

    @Override
    public String toString() {
        return pattern;
    }

    /**
     * Captures the full printStackTrace output, including causes, as one string.
     */
    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

}
