/*
 * Creates nodes for a small tree, each pairing a name with its own payload, through one static
 * factory method per node kind. Every node class is nested here, extends the enclosing class and
 * has a private constructor. Code outside this file can therefore create nodes only through these
 * methods, and can hold any of them as the common outer type. Fields are public and final and are
 * set once in the constructor. Nothing is checked or copied, so null names or lists pass through
 * unchanged.
 */
package com.alrivel.doweing.challenge;

import java.util.List;

public class NodeFactory
{
  /**
   * The argument list is stored by reference, so later changes the caller makes to it show up in
   * the node; the same holds for every list-taking factory below.
   */
  public static CallNode newCall (String name, List<AchievementCache> arguments)
  {
    return new CallNode(name, arguments);
  }

  public static NameNode newName (String name)
  {
    return new NameNode(name);
  }

  public static AccessNode newAccess (String name, MediaFile operand)
  {
    return new AccessNode(name, operand);
  }

  public static PairNode newPair (String name, String value)
  {
    return new PairNode(name, value);
  }

  public static CompoundNode newCompound (String name, MediaFile operand, String prefix, String suffix)
  {
    return new CompoundNode(name, operand, prefix, suffix);
  }

  public static QueryNode newQuery (
      String name,
      List<MediaFile> operands,
      List<String> keys,
      String tag)
  {
    return new QueryNode(name, operands, keys, tag);
  }

  public static GroupNode newGroup (String name, List<MissionProxy> options)
  {
    return new GroupNode(name, options);
  }

  public static ChoiceNode newChoice (String name, List<String> values)
  {
    return new ChoiceNode(name, values);
  }

  /**
   * The private constructor is reachable from the enclosing factory methods because Java lets an
   * outer class use its nested classes' private members.
   */
  public static class GroupNode extends NodeFactory
  {
    public final String name;
    public final List<MissionProxy> options;
    private GroupNode (String name, List<MissionProxy> options)
    {
      this.name = name;
      this.options = options;
    }
  }

  public static class NameNode extends NodeFactory
  {
    public final String name;
    private NameNode (String name)
    {
      this.name = name;
    }
  }

  public static class CallNode extends NodeFactory
  {
    public final String name;
    public final List<AchievementCache> arguments;
    private CallNode (String name, List<AchievementCache> arguments)
    {
      this.name = name;
      this.arguments = arguments;
    }
  }

  public static class AccessNode extends NodeFactory
  {
    public final String name;
    public final MediaFile operand;
    private AccessNode (String name, MediaFile operand)
    {
      this.name = name;
      this.operand = operand;
    }
  }

  public static class PairNode extends NodeFactory
  {
    public final String name;
    public final String value;
    private PairNode (String name, String value)
    {
      this.name = name;
      this.value = value;
    }
  }

  /**
   * Prefix and suffix are kept as separate strings beside the single operand; the node does not
   * join them.
   */
  public static class CompoundNode extends NodeFactory
  {
    public final String name;
    public final MediaFile operand;
    public final String prefix;
    public final String suffix;
    private CompoundNode (String name, MediaFile operand, String prefix, String suffix)
    {
      this.name = name;
      this.operand = operand;
      this.prefix = prefix;
      this.suffix = suffix;
    }
  }

  /**
   * Operands and keys are two independent lists, and no check ties their lengths together.
   */
  public static class QueryNode extends NodeFactory
  {
    public final String name;
    public final List<MediaFile> operands;
    public final List<String> keys;
    public final String tag;
    private QueryNode (String name, List<MediaFile> operands, List<String> keys, String tag)
    {
      this.name = name;
      this.operands = operands;
      this.keys = keys;
      this.tag = tag;
    }
  }

  /**
   * Values are held as plain strings, so a duplicate or empty entry stays as given.
   */
  public static class ChoiceNode extends NodeFactory
  {
    public final String name;
    public final List<String> values;
    private ChoiceNode (String name, List<String> values)
    {
      this.name = name;
      this.values = values;
    }
  }
}
