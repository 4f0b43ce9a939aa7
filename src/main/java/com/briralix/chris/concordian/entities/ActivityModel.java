/*
 * Mutable holder for one activity's data, kept in public fields that callers read and write
 * directly. The constructor gives every field a non-null starting value. compareTo orders a list
 * so that registered activities come before the rest.
 */
package com.briralix.chris.concordian.entities;

public class ActivityModel implements Comparable<ActivityModel>{
    /**
     * The Boolean fields are boxed and would start as null without this constructor; compareTo
     * unboxes isRegister through Boolean.compare, so a null there would throw
     * NullPointerException.
     */
    public ActivityModel() {
        title = description = day = gradeTitle = key = teacherId = subject = activityTimeKey = type = leaderName
                = startTime = endTime = venue = activityKey = customRegisterTitle = pdfFileUrl = "";
        available = 0;
        maxSeat = 0;
        maxWaiting = 0;
        seats = 0;
        queueNo = 0;
        waiting = 0;
        cost = 0.0;
        updatedTime = 0.0;
        isG1 = isG2 = isG3 = isG4 = isG5 = isG6 = isG7 = isG8 = isG9 = isG10 = isG11 = isG12 = false;
        isK1 = isK2 = isK3 = isN = isStudentId = archive = false;
        requiredMainCourse = isRegister = isWaiting = isCancelByActivity = isHidden = isMultiple = showCost
                = isTranslate = false;
        // cancellable is the only flag that starts as true; every other Boolean field starts as
        // false.
        cancellable = true;
        // The twenty option names, option types and upload names all start as empty strings rather
        // than null.
        optionName1 = optionName2 = optionName3 = optionName4 = optionName5 = optionName6 = optionName7
                = optionName8 = optionName9 = optionName10 = optionName11 = optionName12 = optionName13
                = optionName14 = optionName15 = optionName16 = optionName17 = optionName18 = optionName19
                = optionName20 = "";
        optionType1 = optionType2 = optionType3 = optionType4 = optionType5 = optionType6 = optionType7
                = optionType8 = optionType9 = optionType10 = optionType11 = optionType12 = optionType13
                = optionType14 = optionType15 = optionType16 = optionType17 = optionType18 = optionType19
                = optionType20 = "";
        uploadName1 = uploadName2 = uploadName3 = uploadName4 = uploadName5 = uploadName6 = uploadName7
                = uploadName8 = uploadName9 = uploadName10 = uploadName11 = uploadName12 = uploadName13
                = uploadName14 = uploadName15 = uploadName16 = uploadName17 = uploadName18 = uploadName19
                = uploadName20 = "";
    }

    public String title, key, teacherId, description, subject, activityTimeKey, day, type, leaderName,
            startTime, endTime, venue, activityKey, customRegisterTitle, pdfFileUrl, gradeTitle;
    public int maxWaiting;
    public int waiting;
    public int queueNo;
    public int seats;
    public int available, maxSeat;
    public double cost, updatedTime;
    /**
     * These are boxed Booleans, so they can still be set to null after construction, and such a
     * value breaks unboxing in compareTo.
     */
    public Boolean isHidden, isCancelByActivity,isG1,isG2,isG3,isG4,isG5,isG6,isG7,isG8,isG9,isG10,isG11,isG12,isK1,isK2,isK3,isN
            , isStudentId, archive;
    public Boolean isRegister, isWaiting, isMultiple, showCost, cancellable,isTranslate, requiredMainCourse;
    public String optionName1, optionName2, optionName3,
            optionName4, optionName5, optionName6, optionName7, optionName8, optionName9, optionName10, optionName11,
            optionName12, optionName13, optionName14, optionName15, optionName16, optionName17, optionName18, optionName19, optionName20,
            optionType1, optionType2, optionType3,
            optionType4, optionType5, optionType6, optionType7, optionType8, optionType9, optionType10, optionType11,
            optionType12, optionType13, optionType14, optionType15, optionType16, optionType17, optionType18, optionType19, optionType20,
            uploadName1, uploadName2, uploadName3,
            uploadName4, uploadName5, uploadName6, uploadName7, uploadName8, uploadName9, uploadName10, uploadName11,
            uploadName12, uploadName13, uploadName14, uploadName15, uploadName16, uploadName17, uploadName18, uploadName19, uploadName20;

    /**
     * Registered activities order before the others.
     */
    @Override
    public int compareTo(ActivityModel o) {
        // The arguments are swapped so that true sorts first. For example, if this is registered
        // and o is not, Boolean.compare(false, true) gives -1 and this is placed ahead of o. Both
        // isRegister values must be non-null.
        return Boolean.compare(o.isRegister, isRegister);
    }
}
