package com.zaltetor.huibrain2.model

class CapabilityRegistry {

    companion object {
        /**
         * The "\\" escape puts a single backslash into the folder path the model sees. Inside the
         * raw JSON strings below, a backslash would stay literal instead.
         */
        private const val LIST_PROJECTS_DESCRIPTION =
            "列出“文档\\小慧项目”里的全部项目（项目名称和最近修改时间），并标出当前进入的是哪一个。" +
                "纯聊天时不要主动使用，只在用户明确要求、或完成用户交给的任务需要了解有哪些项目时才用。"

        private const val LIST_PROJECT_FILES_DESCRIPTION =
            "列出项目文件夹里的文件和子文件夹（名字、大小、修改时间），也可以只看其中某个子文件夹。" +
                "进入项目后，不指明项目就看当前项目；没进入项目时（纯聊天），不要主动查看，" +
                "只在用户明确要求、或完成用户交给的任务需要了解某个项目时才用，并指明项目名称。" +
                "“小慧项目”以外的地方看不到。"

        /**
         * The raw string keeps its leading newline and indentation. JSON ignores that whitespace,
         * so the schema parses as written.
         */
        private const val LIST_PROJECT_FILES_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "project": { "type": "string", "description": "要看的项目名称。没进入项目时必须填；进入项目后不填就是当前项目。" },
            "folder": { "type": "string", "description": "子文件夹的名字，照清单原样写；不写就是项目文件夹本身。" }
          }
        }
    """

        private const val READ_PROJECT_FILE_DESCRIPTION =
            "读出项目文件夹里一份文件的内容。纯文本、Word、Excel 直接读；PDF 和图片要先识别。" +
                "文件很长时可以分几次读：PDF 指定从第几页读到第几页，别的文件指定读第几段。" +
                "进入项目后，不指明项目就读当前项目里的文件；没进入项目时（纯聊天），不要主动读取，" +
                "只在用户明确要求、或完成用户交给的任务需要时才读，并指明项目名称。项目文件夹以外的文件读不了。"

        /**
         * Only "file" is required. "pages" is PDF-only (for example "1-50"). "segment" counts
         * blocks of 200,000 characters, so segment 2 covers characters 200,001 to 400,000, and
         * omitting it reads segment 1.
         */
        private const val READ_PROJECT_FILE_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "project": { "type": "string", "description": "要看的项目名称。没进入项目时必须填；进入项目后不填就是当前项目。" },
            "file": { "type": "string", "description": "文件名，照清单原样写；在子文件夹里的，连子文件夹一起写。" },
            "deep": { "type": "boolean", "description": "图形图表、公式方程多的，填“是”走深度识别，慢一些；以文字为主的不用填。" },
            "pages": { "type": "string", "description": "只对 PDF 有用：从第几页读到第几页，比如 1-50；不写就从头读到尾。" },
            "segment": { "type": "integer", "description": "只对 PDF 以外的文件有用：文件很长时按每 20 万字分段，写第几段就读第几段；不写就读第一段。" }
          },
          "required": ["file"]
        }
    """

        private const val CREATE_PROJECT_DESCRIPTION =
            "用户要开一个新项目时，按用户给的名称新建：在默认位置建好项目文件夹，并直接切进这个项目。" +
                "新建项目不得与已有项目同名；要进入已有的项目，用进入项目的本事。"

        private const val ENTER_PROJECT_DESCRIPTION =
            "进入“文档\\小慧项目”里已有的某个项目，进入后界面顶上会显示这个项目。" +
                "用户要你到某个项目里干活，或者要你进入某个项目时，就用这个本事进入；" +
                "用户只是想了解某个项目里有什么、某份文件写了什么时，不必进入，直接查看就行。"

        private const val ENTER_PROJECT_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "name": { "type": "string", "description": "项目名称，照列出全部项目时的名称写。" }
          },
          "required": ["name"]
        }
    """

        private const val CREATE_PROJECT_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "name": { "type": "string", "description": "项目名称，照用户说的写。" }
          },
          "required": ["name"]
        }
    """

        private const val MOVE_PROJECT_FILE_DESCRIPTION =
            "把当前项目文件夹里的一份文件或一个子文件夹，挪进项目里的另一个子文件夹；那个子文件夹还没有，就新建一个。" +
                "用户要把你做好的文件放进某个子文件夹时，做好之后接着用它挪过去。" +
                "只能在项目文件夹里面挪，目标位置已经有同名的就不挪。"

        /**
         * Leaving "to" out means the project folder itself, which is why only "file" is required.
         */
        private const val MOVE_PROJECT_FILE_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "file": { "type": "string", "description": "要挪的文件或子文件夹，照清单原样写；在子文件夹里的，连子文件夹一起写。" },
            "to": { "type": "string", "description": "挪到哪个子文件夹，照清单原样写，要新建的就写新名字；挪回项目文件夹本身就不写。" }
          },
          "required": ["file"]
        }
    """

        private const val RENAME_PROJECT_FILE_DESCRIPTION =
            "给当前项目文件夹里的一份文件或一个子文件夹改名，位置不动。同一个地方已经有同名的就不改。"

        /**
         * The description says an extension left off the new name keeps the old one.
         */
        private const val RENAME_PROJECT_FILE_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "file": { "type": "string", "description": "要改名的文件或子文件夹，照清单原样写；在子文件夹里的，连子文件夹一起写。" },
            "name": { "type": "string", "description": "新名字，只写名字、不写位置；扩展名不写就沿用原来的。" }
          },
          "required": ["file", "name"]
        }
    """

        /**
         * "id" is the number shown in the find_output listing, not a file name.
         */
        private const val OUTPUT_ID_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "id": { "type": "integer", "description": "find_output 列出的编号。" }
          },
          "required": ["id"]
        }
    """

        /**
         * "edits" is ordered, and each "original" must match the source exactly. An empty
         * "revised" string deletes that text.
         */
        private const val EDIT_OUTPUT_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "id": { "type": "integer", "description": "find_output 列出的编号。" },
            "edits": {
              "type": "array",
              "description": "要改的地方，一处一条，按先后排。",
              "items": {
                "type": "object",
                "properties": {
                  "original": { "type": "string", "description": "原稿里要改的原文，一字不差。" },
                  "revised": { "type": "string", "description": "改成的新文；要删去就写空。" }
                },
                "required": ["original", "revised"]
              }
            }
          },
          "required": ["id", "edits"]
        }
    """

        private const val READ_WORD_SPEC_DESCRIPTION =
            "当用户要你写word文档时，第一件事就是用这个工具，它会把word文档的写作规范完整交给你。读完再动手——没读过规范就调 export_word，会被挡回来。"

        /**
         * Has no initializer, so it cannot be const; Kotlin requires it to be assigned exactly
         * once during companion initialisation before any read.
         */
        private val EXPORT_WORD_IMAGES: String

        /**
         * Same rule as above: declared without a value, so it must be assigned once in the
         * companion before it is read.
         */
        private val EXPORT_WORD_DESCRIPTION: String

        private const val EXPORT_WORD_PARAMETERS =
            """
        {
          "type": "object",
          "properties": {
            "markdown": {
              "type": "string",
              "description": "文档正文，markdown格式。井号标题最多六级。"
            },
            "title": {
              "type": "string",
              "description": "文件名用的标题，不写就从一级标题取。"
            }
          },
          "required": ["markdown"]
        }
    """

        private const val EXPORT_EXCEL_DESCRIPTION =
            "当用户明确要求你把数据整理成 Excel 表格时，就用这个工具。" +
                "当任务中有较多可以结构化的数据、用户可能需要自己再计算或再加工时，你也可以主动向用户建议是否要出一份 Excel 表格，得到用户同意后再使用。" +
                "你交给这个工具的是若干张工作表，每张表有一个名称、一行表头和若干数据行。" +
                "凡是参与计算的数值必须按数字提交，不要写成带单位、带千分位符号或带百分号的文字，单位写在表头里；" +
                "凡是编号、代码这类不参与计算的内容按文字提交。" +
                "这个工具只负责把你给的数据放进格子，不做任何计算，公式由用户自己在 Excel 中添加。"
    }
}
