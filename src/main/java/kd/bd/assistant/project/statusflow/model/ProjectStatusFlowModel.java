/*
 * Serializable data for the status flow chart. Nodes and lines start as empty mutable lists that
 * builders append to through the getters, while categories stays null unless set, which
 * StatusFlowDataBuilder does only on init. Line ends hold node ids, so each line refers to nodes
 * in the same model.
 */
package kd.bd.assistant.project.statusflow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 项目状态静态流程图的数据：分类页签（仅初始化时给出）、当前分类的状态节点和节点间的连线。
 */
public class ProjectStatusFlowModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An empty string stands for the general status set, otherwise a project category id as text.
     */
    private String categoryId;
    /**
     * Null in data built for a tab switch, which carries only nodes and lines.
     */
    private List<Category> categories;
    /**
     * The getter returns this live list, so appending through getNodes changes the model directly;
     * the same holds for lines.
     */
    private List<Node> nodes = new ArrayList<>();
    private List<Line> lines = new ArrayList<>();

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public void setNodes(List<Node> nodes) {
        this.nodes = nodes;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    /** 分类页签：项目分类，id 为空串的是通用状态 */
    public static class Category implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String id;
        private final String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** 状态节点 */
    public static class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The status record id as text; Line ends refer to this value.
         */
        private final String id;
        /**
         * Nodes are added in the order of this number.
         */
        private final String number;
        private final String name;

        public Node(String id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }
    }

    /** 连线：从一个状态到下一个状态 */
    public static class Line implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Both ends hold Node ids, not numbers or names; source is the earlier status and target
         * the next one.
         */
        private final String source;
        private final String target;

        public Line(String source, String target) {
            this.source = source;
            this.target = target;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }
    }
}
